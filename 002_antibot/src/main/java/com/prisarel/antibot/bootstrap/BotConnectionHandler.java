package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ConnectionBridge;
import com.prisarel.antibot.LoginSession;
import com.prisarel.antibot.PacketWriter;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface BotConnectionHandler {

    @Nullable
    ConnectionBridge getSession2();

    default boolean isBypassed() {
        return false;
    }

    int getProtocolVersion();

    PacketWriter getLoginState();

    void disconnect();

    boolean isConnected();

    Channel openChannel(LoginSession session);

}
