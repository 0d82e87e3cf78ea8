/*
 * Records strings in insertion order and answers membership checks, locking the backing set for
 * every read and write. When the set already holds maxSize entries, the next add clears it
 * entirely before inserting. Memory stays bounded, but every earlier entry is forgotten at once.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {

    private static int maxSize = Integer.reverse(0xA0000000);
    private static int initialCapacity = Integer.reverse(0xA0000000);

    private final Set<String> entries = new LinkedHashSet<>(initialCapacity);
    private static final int sizeSnapshot;
    private static int sizeSeed;

    static {
        sizeSeed = Integer.reverse(0xA0000000);
        sizeSnapshot = sizeSeed;
    }

    public boolean contains(String entry) {
        synchronized (entries) {
            return entries.contains(entry);
        }
    }

    public void add(String entry) {
        synchronized (entries) {
            if (entries.size() >= maxSize) {
                entries.clear();
            }
            entries.add(entry);
        }
    }

}
