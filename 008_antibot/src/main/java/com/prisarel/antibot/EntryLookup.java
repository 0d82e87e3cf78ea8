/*
 * Resolves entries by name: an exact findByName lookup first, then a case-insensitive prefix
 * search over getEntries that prefers the shortest matching name. Implementers supply lookup by
 * name or key, the entry collection, the data array, check registration and reset.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface EntryLookup extends Supplier2 {

    TabCompleteSupport register(AbstractCheck<?> check);

    default PlayerSender findByPartialName(String name) {
        PlayerSender entry = findByName(name);
        if (entry == null) {
            int min = Integer.MAX_VALUE;
            String search = name.toLowerCase(Locale.ENGLISH);
            for (PlayerSender other : getEntries()) {
                String otherName = other.getName();
                if (otherName.toLowerCase(Locale.ENGLISH).startsWith(search)) {
                    // Because the prefix matched, otherName is at least as long as search, so
                    // offset counts the extra characters. For "ste", Steve (2) beats Stephanie
                    // (6), and on a tie the first entry seen is kept.
                    int offset = Math.abs(otherName.length() - search.length());
                    if (offset < min) {
                        min = offset;
                        entry = other;
                    }
                    if (offset == 0) {
                        // precise match
                        break;
                    }
                }
            }
        }
        return entry;
    }

    SessionInfo2[] getData();

    PlayerSender findByName(String name);

    Collection<PlayerSender> getEntries();

    PlayerSender findByKey(Object key);

    void reset();
}
