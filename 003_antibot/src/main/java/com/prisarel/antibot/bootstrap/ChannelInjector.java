package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.MessageCodec;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ChannelInjector {

    Channel createChannel(BotSession session);

    /**
     * Stays off unless an implementation overrides it.
     */
    default boolean isEnabled() {
        return false;
    }

    boolean isActive();

    void close();

    @Nullable ChannelInjector2 findSession();

    MessageCodec getConfig2();

    int getVersion2();

}
