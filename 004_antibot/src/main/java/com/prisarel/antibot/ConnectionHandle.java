/*
 * Describes a client connection backed by a Netty channel, exposing its address, identifier,
 * protocol details and session check, and closing that channel only while it is active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionHandle {

    public boolean accepts(JoinSession session);

    public InetSocketAddress getRemoteAddress();

    public String getIdentifier();

    public ProtocolVersion getConnectionDetails();

    public Channel getChannel();

    public default void close() {
        Channel channel = this.getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
