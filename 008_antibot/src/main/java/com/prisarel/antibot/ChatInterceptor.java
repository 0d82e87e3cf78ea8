/*
 * Contract for a chat filter: record messages under a rate limit, or check one, getting null when
 * nothing is caught.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ChatInterceptor {

  public void recordMessage(PlayerSender player, String message, int rateLimit);

  @Nullable
  public MessageHolder filterMessage(PlayerSender player, String message, boolean command);
}
