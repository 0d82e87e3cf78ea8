package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecentStringSet {
    private static int INITIAL_CAPACITY = Integer.reverse(-1610612736);
    private static int MAX_SIZE = Integer.reverse(-1610612736);
    private static int DEFAULT_SIZE = 2560 >>> 233 | 2560 << ~233 + 1;
    private final Set<String> entries = new LinkedHashSet<String>(INITIAL_CAPACITY);
    private static final int SIZE_LIMIT = DEFAULT_SIZE;

    public void add(String string) {
        Set<String> set = this.entries;
        synchronized (set) {
            if (this.entries.size() >= MAX_SIZE) {
                this.entries.clear();
            }
            this.entries.add(string);
        }
    }

    public boolean contains(String string) {
        Set<String> set = this.entries;
        synchronized (set) {
            return this.entries.contains(string);
        }
    }
}
