/*
 * Gives one view of a connection: its profile, which checks it may pass, its address and name, and
 * the Netty channel; close shuts that channel only while it is still active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionHandle {

    ConnectionProfile getProfile();

    boolean isAllowed(ConnectionCheck check);

    InetSocketAddress getRemoteAddress();

    String getName();

    io.netty.channel.Channel getChannel();

    default void close() {
        io.netty.channel.Channel channel = getChannel();
        if (channel.isActive()) channel.close();
    }
    
}
