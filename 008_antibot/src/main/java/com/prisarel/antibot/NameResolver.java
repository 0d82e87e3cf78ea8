/*
 * Resolves player senders from a peer object or a name and exposes every known sender and
 * connection entry; findByPrefix builds only on find and getAll.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.Locale;

public interface NameResolver extends Supplier2 {

    PlayerSender resolve(Object peer);

    // Exact match first, otherwise the name starting with the prefix whose length is closest to it
    default PlayerSender findByPrefix(String prefix) {
        PlayerSender match = find(prefix);
        if (match == null) {
            int bestDelta = Integer.MAX_VALUE;
            // Both sides are lowered with Locale.ENGLISH, so matching ignores case the same way on
            // every default locale.
            String lowerPrefix = prefix.toLowerCase(Locale.ENGLISH);
            for (PlayerSender candidate : getAll()) {
                String name = candidate.getName();
                if (!name.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
                    continue;
                }
                // Example: prefix "ab" with names "abcd" (delta 2) then "abc" (delta 1) picks
                // "abc"; on equal deltas the strict < keeps the earlier one in getAll order.
                int delta = Math.abs(name.length() - lowerPrefix.length());
                if (delta < bestDelta) {
                    match = candidate;
                    bestDelta = delta;
                }
                // A delta of 0 means the name equals the prefix ignoring case, which nothing can
                // beat, so the loop stops early.
                if (delta == 0) {
                    return match;
                }
            }
            // Still null here when no name starts with the prefix.
            return match;
        }
        return match;
    }

    void reset();

    PlayerSender find(String name);

    TabCompleteSupport adapt(AbstractCheck<?> handler);

    ConnectionEntry[] entries();

    boolean contains(String name);

    StringHandler getHandler();

    Collection<PlayerSender> getAll();

}
