/*
 * Callback given a Netty channel and its player session; close defaults to nothing.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelListener3 {

    void handle(Channel channel, PlayerSession2 playerSession);

    default void close() {}
}
