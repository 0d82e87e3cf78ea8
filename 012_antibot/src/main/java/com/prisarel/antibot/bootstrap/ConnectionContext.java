package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.MessageEncoder;
import com.prisarel.antibot.PlayerSession;
import com.prisarel.antibot.ChannelInjector2;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

/**
 * Interface exposing a connection's message encoder, protocol version, per-session channel lookup,
 * connection state and a nullable injector; isEnabled reports false unless an implementation
 * overrides it.
 */
public interface ConnectionContext {

    MessageEncoder getProfile2();

    default boolean isEnabled() {
        return false;
    }

    int getProtocolVersion();

    void reset();

    Channel getChannel(PlayerSession session);

    boolean isConnected();

    @Nullable ChannelInjector2 getRemoteAddress();
}
