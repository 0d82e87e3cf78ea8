package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecentStringCache {

    private final Set<String> set;
    private static int capacity;
    private static int maxSize = Integer.reverse(-1610612736);
    private static int capacityMask = 671088640 >>> 91 | 671088640 << -91;

    /**
     * A set that keeps at most {@code maxSize} values. Once it holds that many, the next insert
     * clears it before the new value is added.
     */
    public RecentStringCache() {
        this.set = new LinkedHashSet<>(capacity);
    }

    public void add(String id) {
        synchronized (this.set) {
            if (this.set.size() >= maxSize) {
                this.set.clear();
            }
            this.set.add(id);
        }
    }

    public boolean contains(String id) {
        synchronized (this.set) {
            return this.set.contains(id);
        }
    }

    static {
        capacity = capacityMask;
    }
}
