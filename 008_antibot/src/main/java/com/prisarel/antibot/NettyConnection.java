/*
 * Netty-channel connection contract. close() casts this to ChannelSession2 and closes the channel
 * only while it is active, so calling it again does nothing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface NettyConnection {
  Direction getState();

  Channel getChannel();

  String getServerName();

  boolean accepts(ClientSession2 session);

  default void close() {
    Channel channel = ((ChannelSession2) this).getChannel();
    if (channel.isActive()) {
      channel.close();
    }
  }

}
