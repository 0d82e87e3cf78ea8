/*
 * Keeps a set of strings whose size is bounded by wiping it completely once it reaches its limit,
 * instead of evicting single entries. Both add and contains lock on the backing set, so a check
 * never sees a half-finished clear-and-add.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {

    private final Set<String> entries = new LinkedHashSet<>(initialCapacity);

    public void add(String entry) {
        synchronized (entries) {
            // The whole set is cleared before the new entry goes in. With a limit of 3, adding a
            // fourth string leaves only that string, so earlier entries stop being found.
            if (entries.size() >= limit) {
                entries.clear();
            }
            entries.add(entry);
        }
    }

    public boolean contains(String entry) {
        synchronized (entries) {
            return entries.contains(entry);
        }
    }

    private static int initialCapacity =
            Integer.reverse(
                    0xA0000000);
    private static final int cachedLimit;
    private static int limit = Integer.reverse(0xA0000000), defaultLimit = Integer.reverse(0xA0000000);

    static {
        cachedLimit = defaultLimit;
    }
}
