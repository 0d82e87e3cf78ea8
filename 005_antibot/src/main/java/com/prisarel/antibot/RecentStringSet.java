/*
 * Remembers recently added strings, with every access holding the lock on the set.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecentStringSet {
    private static int maxSize = 5;

    private static int defaultMaxSize = 5;

    private static final int initialMaxSize = defaultMaxSize;

    private static int seed = 5;

    /**
     * Here seed is only the initial capacity; maxSize caps the size.
     */
    private final Set<String> entries = new LinkedHashSet<>(seed);

    public boolean contains(String value) {
        synchronized (entries) {
            return entries.contains(value);
        }
    }

    public void add(String value) {
        synchronized (entries) {
            // A full set is cleared rather than trimmed: with maxSize 5, adding a sixth string
            // leaves only that one.
            if (entries.size() >= maxSize) {
                entries.clear();
            }

            entries.add(value);
        }
    }
}
