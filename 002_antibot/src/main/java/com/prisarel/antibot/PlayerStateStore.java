/*
 * Declares per-handler connection lookups: a nullable session by IP, allow and block checks,
 * registering a connection entry, and reading a handler's PlayerState.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerStateStore {

    @Nullable PlayerSession getSession(ConnectionHandler2 handler, String ip);

    boolean isAllowed(ConnectionHandler2 handler);

    boolean isBlocked(ConnectionHandler2 handler);

    ConnectionEntry register(ConnectionHandler2 handler, int connectionEntryId, String hostname, int remoteAddress, BotMode operationMode);

    PlayerState getState(ConnectionHandler2 handler);

}
