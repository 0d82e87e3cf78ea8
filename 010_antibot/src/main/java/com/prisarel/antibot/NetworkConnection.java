/*
 * Describes a connection backed by a Netty channel, with a handle step that takes a connection
 * tracker.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface NetworkConnection {

    Channel getChannel();

    String getName();

    ProtocolVersion2 getState();

    boolean handle(ConnectionTracker connectionTracker);

    InetSocketAddress getRemoteAddress();

    default void close() {
        Channel channel = getChannel();
        // An already inactive channel is left alone.
        if (channel.isActive()) {
            channel.close();
        }
    }
}
