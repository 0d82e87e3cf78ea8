/*
 * Defines the connection side of a bot session as a Netty channel. Implementations open the
 * channel for a session, report whether it is open, close it, and expose a packet writer, an
 * optional handler and the protocol version.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.PacketWriter;
import com.prisarel.antibot.ChannelHandler2;
import com.prisarel.antibot.BotSession;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ChannelBridge {

    Channel openChannel(BotSession session);

    void close();

    boolean isOpen();

    PacketWriter getSession();

    @Nullable
    ChannelHandler2 getProfile();

    /**
     * Defaults to false, so an implementation requires verification only if it overrides this.
     */
    default boolean isVerificationRequired() {
        return false;
    }

    int getProtocolVersion();
}
