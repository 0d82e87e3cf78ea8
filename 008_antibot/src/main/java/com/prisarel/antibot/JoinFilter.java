/*
 * Declares the join checks on a NettyConnection: blocked and trusted tests, a join decision, name
 * resolution and state lookup.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface JoinFilter {

    boolean isBlocked(NettyConnection connection);

    boolean isTrusted(NettyConnection connection);

    ConnectionState2 checkJoin(NettyConnection connection,
            int latency, String name, int version, ConnectionInfo3 info);

    @Nullable
    ResultValue resolve(NettyConnection connection, String name);

    ClientState stateOf(NettyConnection connection);
}
