/*
 * Describes one client session: its profile, port, activity and optional channel info, and how to
 * disconnect it or open a channel to a destination.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ClientSession {

    StringPacketFactory getProfile();

    void disconnect();

    @Nullable
    ConnectionHandle5 getChannelInfo();

    int getPort();

    boolean isActive();

    Channel openChannel(PlayerSender destination);

}
