/*
 * Declares what a connection source supplies: a possibly null ConnectionHandler2, a PacketEncoder2
 * from getSettings, a protocol version, a Netty Channel opened per AntiBotSession and reset;
 * isBypassed defaults to false.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.PacketEncoder2;
import com.prisarel.antibot.AntiBotSession;
import com.prisarel.antibot.ConnectionHandler2;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ConnectionHandler {

    @Nullable
    ConnectionHandler2 getConnection();

    default boolean isBypassed() {
        return false;
    }

    boolean isEnabled4();

    PacketEncoder2 getSettings();

    int getProtocolVersion();

    Channel openChannel(AntiBotSession antiBotSession);

    void reset();
}
