/*
 * Interface for the anti-bot's runtime services: port, active and ignored state, the current
 * session lookup (which may return null), reset, Netty channel creation for a JoinGuard, and
 * platform settings.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ConnectionHandler;
import com.prisarel.antibot.PlatformSettings;
import com.prisarel.antibot.JoinGuard;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface AntiBotServices {

    int getPort2();

    default boolean isIgnored() {
        return false;
    }

    boolean isActive();

    @javax.annotation.Nullable
    ConnectionHandler findSession();

    void reset();

    Channel createChannel(JoinGuard joinGuard);

    PlatformSettings getHandler();
}
