/*
 * Describes a client connection by address, Netty channel and per-session permission check;
 * default close() assumes a NettyConnection and closes only active channels.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface NetworkConnection {

    InetSocketAddress getAddress();

    Channel getProfile();

    boolean isAllowed(ClientSession2 user);

    default void close() {
        Channel channel = ((NettyConnection) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
