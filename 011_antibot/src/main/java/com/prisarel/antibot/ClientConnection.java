package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public interface ClientConnection {

    Channel getChannel();

    String getLabel();

    /**
     * Closes only an active channel, so repeated calls do nothing. getChannel() must not return
     * null.
     */
    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }

    boolean matches(AntiBotSession session);

    InetSocketAddress getSocketAddress();

    FeatureSet getInfo();
}
