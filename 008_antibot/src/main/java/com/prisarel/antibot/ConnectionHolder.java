/*
 * Describes an object that exposes a nullable session and an active flag, and opens a Netty
 * channel for a sender.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface ConnectionHolder {
    @Nullable
    ConnectionHandle5 getSession();

    boolean isActive();

    Channel openChannel(PlayerSender sender);
}
