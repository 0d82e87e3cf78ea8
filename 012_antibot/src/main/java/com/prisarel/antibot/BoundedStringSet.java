/*
 * Keeps a synchronized set of strings that never holds more than a fixed limit. Reaching the limit
 * empties the whole set.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {

    private static int initialCapacity = Integer.reverse(-1610612736);
    private static final int capacityCopy = initialCapacity;

    private static int defaultCapacity = Integer.reverse(-1610612736);
    private static int maxSize = capacityCopy;

    private final Set<String> entries = new LinkedHashSet<>(initialCapacity);

    public void add(String s) {
        synchronized (entries) {
            // At the limit every entry is cleared before adding, even when s is already present.
            if (entries.size() >= maxSize) {
                entries.clear();
            }

            entries.add(s);
        }
    }

    public boolean contains(String s) {
        synchronized (entries) {
            return entries.contains(s);
        }
    }
}
