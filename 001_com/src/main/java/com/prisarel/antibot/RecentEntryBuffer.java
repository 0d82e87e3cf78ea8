/*
 * Records names into a fixed-size array of TimedCounter objects, each stamped with its arrival
 * time, and stops taking new names once the write cursor reaches the end. A name that repeats the
 * one just stored bumps that entry's attempts instead of using a slot. size counts the filled
 * slots, and snapshot copies that many into a new array. Every public method locks the instance,
 * so cursor and array change together.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class RecentEntryBuffer {

    /**
     * The array length is fixed by the static capacity and never grows.
     */
    private final TimedCounter[] entries = new TimedCounter[RecentEntryBuffer.capacity];
    private volatile int cursor;

    private static int head = Integer.reverse(0), capacity = (83886080 >>> 119 | 83886080 << ~119 + 1) & ~0, step = 2 >>> 129 | 2 << ~129 + 1;
    private static int unit = Integer.reverse(Integer.MIN_VALUE), stepBack = Integer.reverse(Integer.MIN_VALUE), ttl = Integer.reverse(Integer.MIN_VALUE);
    private static int startIndex = Integer.reverse(0), readStart = Integer.reverse(0), emptySize = (0 >>> 167 | 0 << -167) & ~0, baseCount = 0 >>> 157 | 0 << -157, copyStart = (0 >>> 76 | 0 << -76) & ~0;

    public synchronized int size() {
        // An empty first slot is reported as empty without scanning.
        if (entries[RecentEntryBuffer.head] == null) {
            return RecentEntryBuffer.emptySize;
        }
        // A filled last slot means full, so the scan is skipped.
        if (entries[entries.length - RecentEntryBuffer.unit] != null) {
            return entries.length;
        }
        int size = RecentEntryBuffer.baseCount;
        TimedCounter[] array = entries;
        // Counting stops at the first null slot.
        for (int i = RecentEntryBuffer.startIndex, len = array.length; i < len && array[i] != null; i++) {
            size++;
        }
        return size;
    }

    public synchronized void add(String name) {
        // Once the cursor passes the end, new names are dropped without error.
        if (cursor < entries.length) {
            if (cursor > 0) {
                // a name repeated right after itself bumps the previous entry instead of taking a new slot
                TimedCounter previous = entries[cursor - RecentEntryBuffer.stepBack];
                if (previous != null && previous.getName().equals(name)) {
                    previous.incrementAttempts();
                    return;
                }
            }
            entries[cursor] = new TimedCounter(Instant.now().toEpochMilli(), name, RecentEntryBuffer.ttl);
            cursor += RecentEntryBuffer.step;
        }
    }

    public synchronized TimedCounter[] snapshot() {
        // size() locks the same instance again, which Java allows because its locks are reentrant.
        int size = size();
        TimedCounter[] snapshot = new TimedCounter[size];
        if (size > 0) {
            // Only references are copied, so later attempt counts still show through the snapshot.
            System.arraycopy(entries, RecentEntryBuffer.readStart, snapshot, RecentEntryBuffer.copyStart, size);
        }
        return snapshot;
    }
}
