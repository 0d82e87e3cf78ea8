/*
 * Keeps at most five recent strings under a lock on the set.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecentStringCache {

    private static final int cachedCapacity = 5;
    private final Set<String> seen = new LinkedHashSet<>(cachedCapacity);

    public boolean contains(String s) {
        synchronized (seen) {
            return seen.contains(s);
        }
    }

    public void add(String s) {
        synchronized (seen) {
            // With five entries stored, adding a sixth or a repeat clears all five first, leaving
            // only the new string.
            if (seen.size() >= 5) {
                seen.clear();
            }
            seen.add(s);
        }
    }
}
