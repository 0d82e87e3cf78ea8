/*
 * Hook that prepares a Netty channel for a session; close does nothing by default.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelCustomizer {

    void initChannel(Channel socketChannel, PlayerSession2 accountMode);

    default void close() {
    }
}
