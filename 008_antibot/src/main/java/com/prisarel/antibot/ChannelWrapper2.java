/*
 * Pairs a Netty channel with its direction and a send operation; close acts only while the channel
 * is active.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelWrapper2 {

    Direction getConnection();

    Channel getChannel();

    boolean send(ClientSession2 packet);

    default void close() {
        Channel channel = getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }

}
