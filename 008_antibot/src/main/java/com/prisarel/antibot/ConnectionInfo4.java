/*
 * Describes one client connection: its Netty channel, remote address and host name, plus an allow
 * check against a ClientSession2.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionInfo4 {
    boolean isAllowed(ClientSession2 state);

    Channel getChannel();

    InetSocketAddress getAddress();

    String getHostName();
}
