/*
 * Contract for per-connection checks: whether a connection may join or is blocked, creating a
 * session from a code, address, port and phase, and finding sessions.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerCheckHandler {

    public boolean canJoin(NettyConnection key);

    public boolean isBlocked(NettyConnection key);

    public ResultValue createSession(NettyConnection clientCon, int code, String addr, int port, ConnectionInfo3 phase);

    @Nullable
    public PlayerSession findSession(NettyConnection clientCon, String nickname);

    public ClientState getSession(NettyConnection clientCon);
}
