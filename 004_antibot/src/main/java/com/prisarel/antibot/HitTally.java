/*
 * Keeps a fixed-size, append-only log of labels and merges consecutive repeats into one
 * timestamped counter. Because record fills slots in order from index 0, the filled entries form a
 * prefix of the array; size counts that prefix and snapshot copies it. All three methods lock the
 * same instance.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class HitTally {

    /**
     * Holds ten slots, since the static capacity is set before any instance exists.
     */
    private final TimedCounter[] entries = new TimedCounter[capacity];
    private static int capacity = 10;
    private static int advanceStep = 1;
    private static int stepBack = 1;
    private static int initialHits = 1;
    private volatile int writeIndex = 0;
    private static int headIndex = 0;
    private static int tailOffset = 1;
    private static int startIndex = 0;
    private static int emptySize = 0;
    private static int baseSize = 0;
    private static int readOffset = 0;
    private static int copyOffset = 0;

    // Repeated labels bump the previous entry; once the array is full, new labels are dropped.
    synchronized public void record(String label) {
        if (writeIndex < entries.length) {
            if (writeIndex > 0) {
                TimedCounter last = entries[writeIndex - stepBack];
                // Only the immediately preceding entry is compared, so labels A, B, A produce
                // three entries.
                if (last != null && last.getLabel().equals(label)) {
                    last.increment();
                    return;
                }
            }
            // Each new entry starts with one hit and the current epoch-millisecond time.
            entries[writeIndex] = new TimedCounter(Instant.now().toEpochMilli(), label, initialHits);
            writeIndex += advanceStep;
        }
    }

    synchronized public int size() {
        if (entries[headIndex] == null) {
            return emptySize;
        }
        // A full array skips the scan, so ten distinct labels return 10.
        if (entries[entries.length - tailOffset] != null) {
            return entries.length;
        }
        int count = baseSize;
        TimedCounter[] items = entries;
        int length = items.length;
        // The first null marks the end of the filled prefix.
        for (int index = startIndex; index < length && items[index] != null; index++) {
            count++;
        }
        return count;
    }

    synchronized public TimedCounter[] snapshot() {
        int size = size();
        TimedCounter[] result = new TimedCounter[size];
        if (size > 0) {
            // Copies references to the prefix from index 0, so the counters are shared with the
            // tally.
            System.arraycopy(entries, readOffset, result, copyOffset, size);
        }
        return result;
    }
}
