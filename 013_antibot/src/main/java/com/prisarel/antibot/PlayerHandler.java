/*
 * Declares per-connection checks: whether a connection is allowed or blocked, its session kind,
 * optional player data by kind, and adding categorized entries.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface PlayerHandler {

    boolean isAllowed(ClientConnection connection);

    boolean isBlocked(ClientConnection connection);

    CacheKind getSession(ClientConnection connection);

    @Nullable ConnectionResult getPlayerData(ClientConnection connection, String kind);

    CacheCategory addEntry(
            ClientConnection connection, int offset, String name, int flags, EntryKind kind);
}
