/*
 * Declares queries on a ProxyConnection: its state, online and authenticated checks, player lookup
 * by name, and handle creation.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerLookup {
    ConnectionState2 getState(ProxyConnection connection);

    /**
     * May return null when no player matches, so callers must check.
     */
    @Nullable
    Indexable findPlayer(ProxyConnection connection, String name);

    ConnectionHandle createHandle(ProxyConnection connection, int id, String name, int value, ConnectionOptions options);

    boolean isOnline(ProxyConnection connection);

    boolean isAuthenticated(ProxyConnection connection);
}
