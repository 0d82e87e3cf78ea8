/*
 * Declares a contract that yields a StringPacketFactory, an optional ConnectionHandle5, a close
 * action and a Netty Channel per PlayerSender, with isClosing false by default.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ChannelProvider2 {

    StringPacketFactory getSession();

    void close();

    @Nullable
    ConnectionHandle5 getRequest();

    default boolean isClosing() {
        return false;
    }

    Channel openChannel(PlayerSender player);
}
