/*
 * Callback contract that handles a Netty channel together with its session; close defaults to
 * doing nothing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelProcessor2 {

    void handle(Channel channel, PlayerSession2 session);

    default void close() {
    }
}
