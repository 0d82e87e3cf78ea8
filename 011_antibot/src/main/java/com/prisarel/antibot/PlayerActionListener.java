package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerActionListener {
  void sendMessage(BotConnection connection, String message, int flags);

  void sendHelp(BotConnection connection);

  @Nullable OptionalString checkCommand(BotConnection connection, String command, boolean allowLogin);

  void sendClose(BotConnection connection);
}
