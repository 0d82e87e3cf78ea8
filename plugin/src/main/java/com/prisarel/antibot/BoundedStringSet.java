/*
 * Keeps strings in insertion order, guarding every access with a lock on the set. When the set has
 * reached maxSize, the next add empties it and then inserts, so its size stays within maxSize as
 * long as maxSize is at least 1.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {
    static final int savedLimit;
    static int initialCapacity;

    static {
        initialCapacity = Integer.reverse(0xA0000000);
        defaultLimit = ((0x80000002 >>> 31) | (0x80000002 << -31)) & ~0;
        // savedLimit copies defaultLimit after it is assigned on the line above; defaultLimit is
        // declared later in the class.
        savedLimit = BoundedStringSet.defaultLimit;
    }

    static int defaultLimit;
    final Set<String> entries = new LinkedHashSet<>(initialCapacity);
    static int maxSize = Integer.reverse(0xA0000000);

    public void add(String value) {
        synchronized (entries) {
            // Reaching the cap drops every entry rather than only the oldest, so earlier values
            // stop matching contains at once.
            if (entries.size() >= maxSize) {
                entries.clear();
            }
            entries.add(value);
        }
    }

    public boolean contains(String value) {
        synchronized (entries) {
            return entries.contains(value);
        }
    }
}
