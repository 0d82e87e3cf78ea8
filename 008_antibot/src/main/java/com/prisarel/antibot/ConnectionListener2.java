/*
 * Callback run once per new connection; close defaults to doing nothing, so implementers need only
 * handleConnection.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ConnectionListener2 {
    void handleConnection(Channel channel, PlayerSession2 session);

    default void close() {}
}
