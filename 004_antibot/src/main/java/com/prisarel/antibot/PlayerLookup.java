/*
 * Declares lookups of player sessions by key, name, UUID or name prefix, along with reload, a
 * logger and an array of config snapshots. findByPrefix is the only code here, and it is built
 * from getByName and getAllEntries alone.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface PlayerLookup extends ValueSupplier {

    Lifecycle findByCriteria(AbstractAntiBotCheck<?> check);

    void reload();

    LogSink getLogger();

    PlayerSession getByKey(Object value);

    ConfigSnapshot[] toArray();

    boolean contains(String playerName);

    PlayerSession getByName(String playerName);

    PlayerSession getByUuid(UUID kickedUuid);

    Collection<PlayerSession> getAllEntries();

    // Exact match first, otherwise the entry whose name starts with the query and is closest in length
    default PlayerSession findByPrefix(String query) {
        PlayerSession result = getByName(query);
        // Returns null when neither the exact lookup nor any prefix match finds an entry.
        if (result == null) {
            // Lowercasing with Locale.ENGLISH keeps the comparison independent of the default
            // locale, where rules such as the Turkish dotless i would change the result.
            query = query.toLowerCase(Locale.ENGLISH);
            int diff = Integer.MAX_VALUE;
            for (PlayerSession entry : this.getAllEntries()) {
                String username = entry.getName();
                if (!username.toLowerCase(Locale.ENGLISH).startsWith(query)) {
                    continue;
                }
                // Example: the query "ab" against "abc" and "abcdef" gives differences of 1 and 4,
                // so "abc" wins; on a tie the entry seen first is kept, because the test is
                // strictly less than.
                int curDiff = Math.abs(username.length() - query.length());
                if (curDiff < diff) {
                    diff = curDiff;
                    result = entry;
                }
                // A difference of zero is a same-length, case-insensitive match that nothing can
                // beat, so the scan stops.
                if (diff == 0) {
                    break;
                }
            }
        }
        return result;
    }
}
