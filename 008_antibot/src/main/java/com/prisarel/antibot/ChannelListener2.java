/*
 * Callback given a Netty channel and its player session, with an optional close.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelListener2 {

    void handle(Channel channel, PlayerSession2 session);

    default void close() {}

}
