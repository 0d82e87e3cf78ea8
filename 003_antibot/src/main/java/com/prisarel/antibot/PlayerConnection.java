/*
 * Wraps a player's Netty channel, giving sending, remote address, name, protocol profile and
 * closing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface PlayerConnection {

    Channel getChannel();

    boolean sendPacket(ConnectionTracker packet);

    InetSocketAddress getRemoteAddress();

    /**
     * Closes only an active channel, so calling it again after closing does nothing.
     */
    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }

    String getName();

    ProtocolVersion getProfile();
}
