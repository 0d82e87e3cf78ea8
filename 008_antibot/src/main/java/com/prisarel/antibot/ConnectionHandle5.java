/*
 * Handles a Netty channel together with its player session; closing does nothing by default.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ConnectionHandle5 {

    void handle(Channel channel, PlayerSession2 session);

    default void close() {
    }
}
