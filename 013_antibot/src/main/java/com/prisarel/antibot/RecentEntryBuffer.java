package com.prisarel.antibot;

import java.time.Instant;

/** Fixed-size buffer of recent entries; a repeat of the last name only bumps its attempts. */
public class RecentEntryBuffer {

    /**
     * Holds capacity slots, which is 10; slots fill from index 0 with no gaps.
     */
    private final TimedEntry2[] entries = new TimedEntry2[capacity];
    private volatile int nextIndex;

    private static int indexDelta = Integer.reverse(Integer.MIN_VALUE);
    private static int capacity = Integer.reverse(1342177280);
    private static int writeOffset = Integer.reverse(0);
    private static int readOffset = Integer.reverse(0);
    private static int emptySize = 0 >>> 133 | 0 << ~133 + 1;
    private static int startIndex = Integer.reverse(0);
    private static int baseCount = 0 >>> 47 | 0 << ~47 + 1;
    private static int headIndex = Integer.reverse(0);
    private static int step = Integer.reverse(Integer.MIN_VALUE);
    private static int entryType = (33554432 >>> 217 | 33554432 << -217) & ~0;
    private static int lastOffset = (64 >>> 6 | 64 << -6) & ~0;

    public synchronized int size() {
        // Because slots fill without gaps, an empty first slot means empty and a filled last slot
        // means full.
        if (entries[headIndex] == null) {
            return emptySize;
        }

        if (entries[entries.length - lastOffset] != null) {
            return entries.length;
        }

        int size = baseCount;
        TimedEntry2[] entries = this.entries;
        for (int i = startIndex, len = entries.length; i < len; i++) {
            if (entries[i] == null) {
                return size;
            }

            size++;
        }

        return size;
    }

    public synchronized void addEntry(String name) {
        // Once full, every call is dropped, even a repeat of the last name.
        if (nextIndex >= entries.length) {
            return;
        }

        if (nextIndex > 0) {
            // Only the newest entry is compared, so A, B, A stores three entries.
            TimedEntry2 last = entries[nextIndex - indexDelta];
            if (last != null && last.getName().equals(name)) {
                last.incrementAttempts();
                return;
            }
        }

        entries[nextIndex] = new TimedEntry2(Instant.now().toEpochMilli(), name, entryType);
        nextIndex += step;
    }

    public synchronized TimedEntry2[] copyEntries() {
        int size = size();
        TimedEntry2[] recentEntries = new TimedEntry2[size];
        if (size > 0) {
            System.arraycopy(entries, readOffset, recentEntries, writeOffset, size);
        }
        return recentEntries;
    }
}
