/*
 * Finds sessions by exact name, UUID, any object or name prefix across the full collection, and
 * also exposes a store, a per-check lifecycle lookup, an array view and a flush.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public interface ConsoleApi extends DataSource {

    boolean hasName(String name);

    SessionKey findByName(String name);

    CommandSender2 getStore();

    SessionKey findByUuid(UUID uuid);

    /**
     * Falls back from the exact match to the prefix-matching session whose length is closest: with
     * prefix "ab", "abcd" and "abc" yield "abc". An exact-length hit stops the scan, ties keep the
     * first one seen, and null is returned when nothing matches.
     */
    default SessionKey findByPartialName(String partialName) {
        SessionKey connection = findByName(partialName);
        if (connection == null) {
            int mostSameLength = Integer.MAX_VALUE;
            partialName = partialName.toLowerCase(Locale.ENGLISH);
            for (SessionKey connection1 : getAll()) {
                String name = connection1.getName();
                if (!name.toLowerCase(Locale.ENGLISH).startsWith(partialName)) {
                    continue;
                }
                int lengthDiff = Math.abs(name.length() - partialName.length());
                if (lengthDiff < mostSameLength) {
                    mostSameLength = lengthDiff;
                    connection = connection1;
                }

                if (lengthDiff == 0) {
                    break;
                }
            }
        }
        return connection;
    }

    SessionKey findByObject(Object object);

    Collection<SessionKey> getAll();

    PluginLifecycle findByType(AbstractBotCheck<?> type);

    EncodedMessage[] toArray();

    void flush();

}
