/*
 * Exposes a connection's direction, Netty channel and session id, plus a default close that only
 * acts on an active channel.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelHolder2 {

    Direction getConnection();

    Channel getChannel();

    String getSessionId();

    /**
     * Close the channel.
     */
    default void close() {
        Channel channel = getChannel();
        // An inactive channel is left alone, and the close future is not awaited, so close returns
        // before shutdown completes.
        if (channel.isActive()) {
            channel.close();
        }
    }
}
