/*
 * Keeps a small, bounded set of names for membership tests, and locks the set on every access so
 * several threads can share it.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class ResultHolder {

    private static final int sizeHint = 5;
    private static final int capacityHint = 5;
    // the set is emptied once it holds this many entries
    private static final int maxEntries = 5;

    private final Set<String> entries = new LinkedHashSet<>(capacityHint);

    public boolean contains(String name) {
        synchronized (entries) {
            return entries.contains(name);
        }
    }

    public void add(String name) {
        synchronized (entries) {
            // At five entries the set is cleared before adding, even for a name already present,
            // so a sixth distinct add leaves only that name.
            if (entries.size() >= maxEntries) {
                entries.clear();
            }
            entries.add(name);
        }
    }
}
