package com.prisarel.antibot;

import java.time.Instant;

/**
 * Fixed-size, append-only record of names. Once every slot is used, further names are dropped, and
 * the same name arriving twice in a row updates the earlier entry.
 */
public class EntryBuffer {

    private static int ttl =  (16 >>> 68 | 16 << ~68 + 1);
    private static int offset = (67108864 >>> 26 | 67108864 << ~26 + 1);
    private static int step =  (4 >>> 130 | 4 << ~130 + 1) & ~0;
    private static int lastIndexOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int copyOffset =  (0 >>> 59 | 0 << ~59 + 1) & ~0;
    private static int capacity =  (640 >>> 70 | 640 << -70);
    private static int firstIndex = Integer.reverse(0);
    private static int emptySize = Integer.reverse(0);
    private static int initialCount = Integer.reverse(0);
    private static int scanStart = Integer.reverse(0);
    private static int startIndex = Integer.reverse(0);

    private final CacheEntry[] entries = new CacheEntry[capacity];
    private volatile int writeIndex;

    public synchronized int size() {
        // Slots are only ever filled in order from the front with no gaps, so an empty first slot
        // means empty and a filled last slot means full.
        if (entries[firstIndex] == null) {
            return emptySize;
        }
        if (entries[entries.length - lastIndexOffset] != null) {
            return entries.length;
        }
        int count = initialCount;
        CacheEntry[] array = entries;
        int len = array.length;
        for (int index = scanStart; index < len; index++) {
            if (array[index] == null) {
                break;
            }
            count++;
        }
        return count;
    }

    public synchronized void add(final String name) {
        // A full buffer ignores the name; it neither wraps around nor grows.
        if (writeIndex < entries.length) {
            if (writeIndex > 0) {
                // a repeat of the previous name bumps that entry instead of taking a new slot
                CacheEntry existing = entries[writeIndex - offset];
                if (existing != null && existing.getName().equals(name)) {
                    existing.incrementCount();
                    return;
                }
            }
            // Only the first of a run of repeats records a timestamp; later repeats just bump the
            // count.
            entries[writeIndex] = new CacheEntry(Instant.now().toEpochMilli(), name, ttl);
            writeIndex += step;
        }
    }

    public synchronized CacheEntry[] snapshot() {
        int size = size();
        CacheEntry[] copy = new CacheEntry[size];
        if (size > 0) {
            // The snapshot holds the same CacheEntry objects, so later count increments show
            // through it.
            System.arraycopy(this.entries, startIndex, copy, copyOffset, size);
        }
        return copy;
    }
}
