/*
 * Handles a Netty channel with its session; close defaults to doing nothing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelProcessor {
    void process(Channel channel, PlayerSession2 session);

    default void close() {}
}
