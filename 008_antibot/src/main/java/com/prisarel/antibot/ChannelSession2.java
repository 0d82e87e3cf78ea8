/*
 * Interface for one client session backed by a Netty channel, exposing its address, username and
 * profile, with a default close that shuts the channel.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ChannelSession2 {

    PacketContext getProfile();

    InetSocketAddress getRemoteAddress();

    Channel getChannel();

    String getUsername();

    boolean isAllowed(ClientSession2 client);

    default void close() {
        Channel channel = getChannel();
        // The channel is closed only while still active, so a second close or a close after
        // disconnect does nothing more.
        if (channel.isActive()) {
            channel.close();
        }
    }

}
