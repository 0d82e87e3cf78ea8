/*
 * Lets callers open a connection, look up a route's handler (possibly null), and query the
 * connection's phase and whether it is blocked or trusted.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionGate {

    MatchMode open(ConnectionHandle connection, int opcode, String name, int epoch, ConnectionProfile profile);

    @Nullable
    HandlerResolver find(ConnectionHandle connection, String route);

    Phase resolve(ConnectionHandle connection);

    boolean isBlocked(ConnectionHandle connection);

    boolean isTrusted(ConnectionHandle connection);
}
