/*
 * Keeps recently seen strings in one LinkedHashSet, locking it on every read and write. The set is
 * bounded by clearing it entirely at a size limit.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecentStringSet {

    private static final int entryLimitValue = 10 >>> 193 | 10 << -193;
    private static final int initialCapacity = 335544320 >>> 26 | 335544320 << -26;
    private static final int capacityCopy = (327680 >>> 112 | 327680 << ~112 + 1) & ~0;
    private final Set<String> entries = new LinkedHashSet<String>(initialCapacity);

    public boolean contains(String string) {
        Set<String> set = this.entries;
        synchronized (set) {
            return this.entries.contains(string);
        }
    }

    public void add(String string) {
        Set<String> set = this.entries;
        synchronized (set) {
            // Reaching the limit empties the set before the insert, even if the string is already
            // present.
            if (this.entries.size() >= entryLimitValue) {
                this.entries.clear();
            }
            this.entries.add(string);
        }
    }
}
