package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ListenerConfig;
import com.prisarel.antibot.BotConnection;
import com.prisarel.antibot.PacketChatWriter;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

/**
 * Implementations are disabled unless they override isEnabled.
 */
public interface ChannelBootstrap {

    default boolean isEnabled() {
        return false;
    }

    PacketChatWriter getSettings();

    int getPriority();

    /**
     * Callers must handle a null session.
     */
    @Nullable
    ListenerConfig getSession();

    Channel createChannel(BotConnection connection);

    boolean isReady();

    void reset();

}
