package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.PacketFactory;
import com.prisarel.antibot.ClientSession2;
import com.prisarel.antibot.PacketHandler2;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ChannelBootstrap {
    int getProtocolVersion();

    default boolean isReady() {
        return false;
    }

    @Nullable
    PacketHandler2 getSession();

    PacketFactory getSettings();

    Channel createChannel(ClientSession2 player);

    void reset();

    boolean isConnected();
}
