package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface NettyChannelHolder {

    /**
     * Return the channel of the Session.
     *
     * @return Channel
     */
    Channel getChannel();

    /**
     * Close the connection with the client if its channel is still active.
     */
    default void close() {
        // Implementers must also be ChannelSession2, or this cast throws ClassCastException. An
        // inactive channel is left untouched.
        Channel channel = ((ChannelSession2) this).getChannel();
        if (channel.isActive()) {
            channel.close();
        }
    }
}
