/*
 * Contract for a pluggable service that supplies a MessageCodec and builds a Netty Channel for
 * each PlayerSession. getSession may return null.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ConnectionInfo;
import com.prisarel.antibot.PlayerSession;
import com.prisarel.antibot.MessageCodec;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface AntibotServices {

    int getPriority();

    MessageCodec getProtocol();

    void reset();

    boolean isActive();

    Channel createChannel(PlayerSession playerSession);

    @Nullable ConnectionInfo getSession();

    /**
     * Implementations that do not override this report false.
     */
    default boolean isEnabled2() {
        return false;
    }
}
