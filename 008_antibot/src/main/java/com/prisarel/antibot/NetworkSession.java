/*
 * Describes a network session that can disconnect, report its port and whether it is active,
 * expose an optional handler, and open a Netty channel for a sender. A session is insecure unless
 * an implementation overrides isSecure.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import javax.annotation.Nullable;

public interface NetworkSession {
    public void disconnect();

    @Nullable
    public ConnectionHandle5 getHandler();

    default public boolean isSecure() {
        return false;
    }

    public int getPort();

   boolean isActive();

    public Channel connect(PlayerSender sender);
}
