/*
 * Contract for code that inspects a Netty channel together with its player session, with an
 * optional close step.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface BotConnectionFilter {

  void handle(Channel channel, PlayerSession2 playerSession);

  /**
   * This default does nothing, so filters that hold no resources need not override it.
   */
  default void close() {
  }
}
