/*
 * Defines lookups over tracked bot connections by key, exact name, UUID and name prefix, plus
 * reset and config access. Only findClosest has a body, and it is built on findByName and getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface BotVerifier extends MessageSource {

    Collection<BotConnection> getAll();

    StatusReport[] getEntries();

    BotConnection findByKey(Object key);

    BotConnection findByName(String name);

    boolean containsName(String name);

    /**
     * Tries an exact match first, then a case-insensitive prefix match that keeps the name with
     * the fewest extra characters. For example, query "ab" against "abcd" and "abc" gives
     * distances 2 and 1, so "abc" wins. On a tie the first connection seen is kept, and null is
     * returned when no name starts with the query.
     */
    default BotConnection findClosest(String name) {
        BotConnection found = findByName(name);
        if (found != null) {
            return found;
        }

        BotConnection closestMatch = null;
        int smallestDistance = Integer.MAX_VALUE;
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        for (BotConnection connection : getAll()) {
            String connName = connection.getName();
            if (connName.toLowerCase(Locale.ENGLISH).startsWith(lowerName)) {
                int distance = Math.abs(connName.length() - lowerName.length());
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    closestMatch = connection;
                }

                // instant stop
                if (distance == 0) {
                    return closestMatch;
                }
            }
        }
        return closestMatch;
    }

    BotConnection findByUuid(UUID uuid);

    void reset();

    CommandSender3 getConfig();

    CommandLifecycle findByType(BotCheck<?> clazz);
}
