/*
 * Abstracts one connection: its packet factory, an optional handle, opening a channel per player,
 * and closing; isReady is false unless overridden.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ConnectionHook {

    StringPacketFactory getPacketFactory();

    @Nullable
    ConnectionHandle5 getHandle();

    Channel openChannel(PlayerSender player);

    void close();

    default boolean isReady() { return false; }

}
