/*
 * Looks up player sessions by exact name, UUID, key or value and exposes the whole collection. The
 * one method with a body, findByPartialName, tries findByExactName first and then scans getAll for
 * the best prefix match.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public interface UserRegistry extends Provider {

    CommandDispatcher getDefaultUser();

    PlayerSession findByExactName(String name);

    Lifecycle findByKey(AbstractCommand<?> key);

    boolean containsName(String name);

    PlayerSession findByUuid(UUID uuid);

    // Exact match first, else the closest name that starts with the query.
    default PlayerSession findByPartialName(String query) {
        PlayerSession ChatContext = this.findByExactName(query);
        if (ChatContext != null) {
            return ChatContext;
        } else {
            // Holds the length gap of the best match so far; the strict less-than check keeps the
            // first session seen on ties.
            int minDiff = Integer.MAX_VALUE;
            // Both the query and each name are lowercased with Locale.ENGLISH, so matching ignores
            // case the same way under any default locale.
            query = query.toLowerCase(Locale.ENGLISH);

            for (PlayerSession session : this.getAll()) {
                String candidate = session.getName();
                if (!candidate.toLowerCase(Locale.ENGLISH).startsWith(query)) {
                    continue;
                }

                // Since the name starts with the query, the gap is its extra characters; for the
                // query "ste", "steve" (2) beats "stephen" (4).
                int diff = Math.abs(candidate.length() - query.length());
                if (diff < minDiff) {
                    ChatContext = session;
                    minDiff = diff;
                }
                // A gap of zero is a name equal to the query apart from case, which no later name
                // can beat.
                if (diff == 0) {
                    return ChatContext;
                }
            }

            // Returns null when no name starts with the query.
            return ChatContext;
        }
    }

    void reload();

    Collection<PlayerSession> getAll();

    PlayerSession findByValue(Object value);

    @Nullable
    EncryptedStrings2 getCached(String key);

    ConnectionInfo[] getProperties();
}
