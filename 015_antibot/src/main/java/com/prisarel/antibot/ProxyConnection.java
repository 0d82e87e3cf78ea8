/*
 * Describes a proxied connection: its channel, remote address, status flag and a handler that
 * takes a JoinTracker.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ProxyConnection {

  Channel getChannel();

  String getDescription();

  default void close() {
    Channel channel = getChannel();
    // Close is skipped when the channel is already inactive.
    if (channel.isActive()) {
      channel.close();
    }
  }

  InetSocketAddress getRemoteAddress();

  boolean handle(JoinTracker tracker);

  PacketFlag getStatus();
}
