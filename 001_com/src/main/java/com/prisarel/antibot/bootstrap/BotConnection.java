/*
 * Declares a connection contract: a nullable session, a reset, a port, a per-player channel,
 * connection state and a codec; authentication reports false unless overridden.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotHandler3;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.BufferMessageCodec;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface BotConnection {

    @Nullable AntiBotHandler3 getSession();
    void reset();

    int getPort2();
    default boolean isAuthenticated() {
        return false;
    }

    Channel openChannel(PlayerConnection playerConnection);

    boolean isConnected();

    BufferMessageCodec getConfig2();
}
