/*
 * Callback that receives a channel with its session, plus an optional no-op close hook.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelListener {

  void handle(Channel channel, PlayerSession2 session);

  default void close() {

  }
}
