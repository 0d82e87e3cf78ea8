/*
 * Describes a connection by its direction, remote address, Netty channel and name; close shuts
 * that channel only while still active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ChannelSession {

    Direction getHandler();

    InetSocketAddress getRemoteAddress();

    Channel getChannel();

    String getName();

    default void close() {
        Channel channel = ((NettyConnection) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
