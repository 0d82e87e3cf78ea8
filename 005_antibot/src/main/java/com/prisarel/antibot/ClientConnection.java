/*
 * Declares the view of one client connection: a per-session allow check, anti-bot settings, remote
 * name and address, and the Netty channel, which close() shuts only while it is still active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ClientConnection
{

    boolean isAllowed(ProxySession session);

    AntiBotSettings getState();

    String getRemoteName();

    Channel getChannel();

    InetSocketAddress getRemoteAddress();

    default void close()
    {
        Channel channel = getChannel();
        if (channel.isActive())
        {
            channel.close();
        }
    }
}
