/*
 * Contract for allowing or blocking a Netty connection, creating its session state from protocol
 * version, address and port, and finding player data, which can be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionHandler9 {
    boolean isAllowed(NettyConnection netty);

    boolean isBlocked(NettyConnection netty);

    ConnectionState2 createSession(NettyConnection netty, int protocolVersion, String address, int port, ConnectionInfo3 state);

    @Nullable
    ResultValue findPlayerData(NettyConnection netty, String address);
}
