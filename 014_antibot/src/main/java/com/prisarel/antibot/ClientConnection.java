/*
 * Describes a client's network connection: its address, host, packet state and Netty channel. It
 * can accept a player session, and close() shuts the channel only while it is still active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ClientConnection {
    InetSocketAddress getAddress();
    String getHost();
    PacketContext getState();
    Channel getChannel();
    boolean accept(PlayerSession session);
    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
