/*
 * Callback that sends a packet on a Netty channel for a session; close is optional.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelListener {
    void sendPacket(Channel channel, PlayerSession2 session);

    /**
     * No-op by default, so implementers override it only when they hold resources.
     */
    default void close() {
    }
}
