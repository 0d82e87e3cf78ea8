package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ClosableConnection {
    Direction getConnection();

    String getName();

    Channel getChannel();

    /**
     * This only works when the implementer is a NettyConnection. Otherwise the cast throws
     * ClassCastException.
     */
    default void close() {
        Channel channel = ((NettyConnection) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
