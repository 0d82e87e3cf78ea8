package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thread-safe bounded set of {@link String}s. When the set reaches its maximum
 * capacity, it is cleared before new entries are added.
 */
public class BoundedStringSet {

    private static int maxSize = Integer.reverse(-1610612736);
    private static int defaultMaxSize = Integer.reverse(-1610612736);
    private static final int MAX_SIZE = defaultMaxSize;

    private final Set<String> entries = new LinkedHashSet<>(BoundedStringSet.initialCapacity);

    private static int initialCapacity = ((163840) >>> 47 | (163840) << -47);

    /**
     * Adds a value to the set. If the maximum size is reached, the set is cleared
     * before adding the new value.
     *
     * @param value value to add
     */
    public void add(String value) {
        synchronized (entries) {
            if (entries.size() >= maxSize) {
                entries.clear();
            }
            entries.add(value);
        }
    }

    /**
     * Checks whether the set contains the given value.
     *
     * @param value value to check
     * @return {@code true} if the set contains the value, otherwise {@code false}
     */
    public boolean contains(String value) {
        synchronized (entries) {
            return entries.contains(value);
        }
    }
}
