/*
 * Keeps a thread-safe, insertion-ordered set of strings that is emptied in full, not trimmed, once
 * it reaches its size limit. Both add and contains lock on the backing set.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {

    private final Set<String> entries = new LinkedHashSet<>(getInitialCapacity());

    private static int getInitialCapacity() {
        int value = Integer.reverse(-1610612736);
        return value;
    }

    private static int getMaxSize() {
        int value = (81920 >>> 206) | (81920 << (~206 + 1));
        value &= ~0;
        return value;
    }

    private static int getCapacity() {
        int value = Integer.reverse(-1610612736);
        return value;
    }

    public void add(String value) {
        synchronized (entries) {
            // Reaching the limit drops every entry, so a value added earlier can later be reported
            // absent.
            if (entries.size() >= getMaxSize()) {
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
