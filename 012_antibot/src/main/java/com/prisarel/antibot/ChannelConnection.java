/*
 * Wraps a Netty channel with its remote address, label and protocol direction; close() closes the
 * channel only while it is active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ChannelConnection {

    boolean matches(AddressRecord addressRecord);

    default void close() {
        Channel channel = channel();
        if (channel.isActive()) {
            channel.close();
        }
    }

    InetSocketAddress remoteAddress2();

    Channel channel();

    String getLabel();

    ProtocolDirection getState();
}
