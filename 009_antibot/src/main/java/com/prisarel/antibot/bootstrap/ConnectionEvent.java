package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntibotSession;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.PacketEncoder;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ConnectionEvent {

    void disconnect();

    PacketEncoder getSession();

    boolean isActive();

    Channel openChannel(BotSession session);

    @Nullable
    AntibotSession getProfile();

    /**
     * Defaults to false, so implementations that never block need not override this.
     */
    default boolean isBlocked() {
        return false;
    }

    int getStatus();

}
