/*
 * Describes a network connection by its packet state, remote address, Netty channel and name, and
 * whether it can handle a session.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface Connection2 {

    PacketContext getState();
    InetSocketAddress getRemoteAddress();
    Channel getChannel();
    String getName();

    boolean canHandle(ClientSession2 session);

    default void close() {
        // Only NettyConnection implementations work here, and an already inactive channel is left
        // alone.
        Channel channel = ((NettyConnection) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }

}
