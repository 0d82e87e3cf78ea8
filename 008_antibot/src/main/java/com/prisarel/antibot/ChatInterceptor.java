package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ChatInterceptor {

  public void recordMessage(ProxiedPlayer2 player, String message, int rateLimit);

  @Nullable
  public MessageHolder filterMessage(ProxiedPlayer2 player, String message, boolean command);
}
