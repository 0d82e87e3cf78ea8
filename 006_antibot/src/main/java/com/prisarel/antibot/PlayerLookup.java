/*
 * Finds connected players by name, UUID, arbitrary key or as a full collection, and exposes
 * session values, a cache, per-check lifecycle queries and reload.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface PlayerLookup extends ValueProvider {
    ConnectedPlayer getByName(String username);
    ConnectedPlayer getByUuid(UUID uuid);

    ConnectedPlayer getByKey(Object key);

    Collection<ConnectedPlayer> getAll();

    SessionInfo2[] getValues();

    boolean hasName(String username);

    /**
     * Uses the exact getByName result if non-null, otherwise scans getAll for names starting with
     * the text, ignoring case, and keeps the closest length. For example, "ab" against "abcd" then
     * "abc" picks "abc" with diff 1. Ties keep the first seen, a diff of 0 ends the scan, and no
     * prefix match returns null.
     */
    default ConnectedPlayer findPlayer(String username) {
        ConnectedPlayer matched = getByName(username);
        if (matched == null) {
            int length = Integer.MAX_VALUE;
            username = username.toLowerCase(Locale.ENGLISH);
            for (ConnectedPlayer player : getAll()) {
                String playerName = player.getName();
                if (playerName.toLowerCase(Locale.ENGLISH).startsWith(username)) {
                    int diff = Math.abs(playerName.length() - username.length());
                    if (diff < length) {
                        matched = player;
                        length = diff;
                    } if (diff == 0) break;
                }
            }
        }

        return matched;
    }

    Lifecycle query(AbstractCheck<?> check);

    MessageSink getCache();

    void reload();
}
