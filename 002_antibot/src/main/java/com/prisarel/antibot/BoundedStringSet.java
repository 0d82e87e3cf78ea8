package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A thread-safe set of strings that evicts everything once it
 * reaches {@link #MAX_SIZE} entries.
 */
public class BoundedStringSet {

    private static final int MAX_SIZE = 5;
    private static final int INITIAL_CAPACITY = 5;

    private final Set<String> entries = new LinkedHashSet<>(INITIAL_CAPACITY);

    public boolean contains(String s) {
        synchronized (entries) {
            return entries.contains(s);
        }
    }

    public void add(String s) {
        synchronized (entries) {
            if (entries.size() >= MAX_SIZE) {
                // clear everything
                entries.clear();
            }
            entries.add(s);
        }
    }

}
