/*
 * Supplies a text factory, a port, an activity check and per-player channel opening; isClosed
 * defaults to false.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ChannelSource {

    StringPacketFactory getSource();

    default boolean isClosed() {
        return false;
    }

    int getPort();

    boolean isActive();

    Channel openChannel(PlayerSender player);

}
