/*
 * Sends session data over a Netty channel; close does nothing unless an implementation overrides
 * it.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface PacketSink3 {

    default void close() {
    }

    void send(Channel channel, PlayerSession2 sessionData);

}
