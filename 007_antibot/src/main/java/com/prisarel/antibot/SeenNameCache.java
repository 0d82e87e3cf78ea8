package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class SeenNameCache {

    private static int fixedSize;

    private static int maxSize;

    private static int initialCapacity = 40960 >>> 205 | 40960 << ~205 + 1;

    private static final int fixedSizeFinal;

    private final Set<String> entries;

    static {
        SeenNameCache.maxSize = Integer.reverse(-1610612736);
        SeenNameCache.fixedSize = (80 >>> 36 | 80 << -36) & ~0;
        fixedSizeFinal = SeenNameCache.fixedSize;
    }

    public SeenNameCache() {
        this.entries = new LinkedHashSet<String>(SeenNameCache.initialCapacity);
    }

    public boolean contains(final String name) {
        {
            synchronized (this.entries) {
                return this.entries.contains(name);
            }
        }
    }

    public void add(final String name) {
        synchronized (this.entries) {
            if (this.entries.size() >= SeenNameCache.maxSize) {
                this.entries.clear();
            }
            this.entries.add(name);
        }
    }
}
