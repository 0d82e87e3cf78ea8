/*
 * Describes a client connection by its channel direction, address, remote name and permission
 * check, and adds a default close.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ConnectionWrapper {

    Direction getChannel();

    InetSocketAddress getAddress();

    String getRemoteName();

    boolean checkPermission(ClientSession2 clientSession);

    default void close() {
        // The cast means close only works when the implementor is a NettyConnection; any other
        // implementor throws ClassCastException.
        Channel channel = ((NettyConnection) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
