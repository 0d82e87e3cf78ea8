package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerHandler {
  void onConnect(ProxiedPlayer2 player);

  void onDisconnect(ProxiedPlayer2 player);

  /**
   * May return null, as the Nullable annotation states.
   */
  @Nullable MessageHolder handle(ProxiedPlayer2 player, String message, boolean allowCheck);
}
