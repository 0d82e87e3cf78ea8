/*
 * Access to a connection's remote address and Netty channel, plus an access check against a client
 * session and a close helper.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionWrapper2 {

  InetSocketAddress getRemoteAddress();

  Channel getChannel();

  boolean checkAccess(ClientSession2 playerData);

  default void close() {
    // Casts to ChannelSession2, so close throws ClassCastException on implementations of any other
    // type.
    Channel channel = ((ChannelSession2) this).getChannel();
    // Inactive channels are skipped, so calling close twice does nothing the second time.
    if (channel.isActive()) {
      channel.close();
    }
  }
}
