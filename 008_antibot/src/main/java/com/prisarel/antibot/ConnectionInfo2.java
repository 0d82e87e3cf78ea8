/*
 * Exposes a connection's direction, remote address, Netty channel and name, and whether it accepts
 * a given session.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionInfo2 {
    Direction getState();

    InetSocketAddress getRemoteAddress();

    Channel getChannel();

    String getName();

    boolean accepts(ClientSession2 session);
}
