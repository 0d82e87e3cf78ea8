/*
 * Describes one connection: it exposes its session object, resolves the Netty channel for a given
 * player, and can be closed or asked whether it is open.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

public interface ConnectionHandle4 {

    StringPacketFactory getSession();

    Channel getChannel(PlayerSender player);

    void close();

    /**
     * Implementations that do not override this always report not ready.
     */
    default boolean isReady() {
        return false;
    }

    boolean isOpen();

}
