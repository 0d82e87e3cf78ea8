/*
 * Describes a client connection backed by a Netty channel; the default close acts only on a
 * channel that is still active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface NettyConnection {

    boolean sendPacket(Packet packet);

    ProtocolFeature getProtocolState();

    String getName();

    Channel getChannel();

    InetSocketAddress getRemoteAddress();

    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
