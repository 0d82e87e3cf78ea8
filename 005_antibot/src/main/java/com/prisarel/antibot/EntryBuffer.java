/*
 * Records recent join names in a fixed-size array, appending until it is full and then dropping
 * further names. A repeat of the most recent name is folded into that entry's attempt counter
 * instead of taking a new slot. size relies on entries being filled from the front without gaps,
 * so it can stop at the first null, and toArray copies that filled prefix. All three methods
 * synchronize on the instance, so an add never interleaves with a size or snapshot.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class EntryBuffer {
    /**
     * Next free slot, advanced only inside add under the lock.
     */
    private volatile int writeIndex;
    private final RecentEntry[] entries = new RecentEntry[capacity];

    private static final int scanStart = Integer.reverse(0);
    private static final int firstIndex = Integer.reverse(0);
    private static final int tailOffset = (1 << 28) >>> 252 | (1 << 28) << ~252 + 1;
    private static final int baseCount = Integer.reverse(0);
    private static final int emptySize = (0) >>> 112 | (0) << -112;
    private static final int capacity = (10 << 16) >>> 240 | (10 << 16) << -240;

    private static final int wrapDelta = Integer.reverse(Integer.MIN_VALUE);
    private static final int startIndex = Integer.reverse(0);
    private static final int copyOffset = Integer.reverse(0);
    private static final int stepSize = ((1 << 23) >>> 247 | (1 << 23) << ~247 + 1) & (~0);
    private static final int initialMark = (1 << 27) >>> 219 | (1 << 27) << ~219 + 1;

    public synchronized void add(String name) {
        // Once the array is full, add returns without recording anything, so later names are
        // silently dropped.
        if (writeIndex < entries.length) {
            if (writeIndex > 0) {
                // Compares only with the most recently written entry, so a name alternating with
                // others gets a new slot each time.
                RecentEntry recent = entries[writeIndex - wrapDelta];
                if (recent != null && recent.getName().equals(name)) {
                    recent.incrementAttempts();
                    return;
                }
            }
            // Timestamped with wall-clock epoch milliseconds at the moment of insertion.
            entries[writeIndex] = new RecentEntry(Instant.now().toEpochMilli(), name, initialMark);
            writeIndex += stepSize;
        }
    }

    public synchronized int size() {
        // An empty first slot means nothing was ever added.
        if (entries[firstIndex] == null) {
            return emptySize;
        }
        // A filled last slot means the array is full, which skips the scan.
        if (entries[entries.length - tailOffset] != null) {
            return entries.length;
        }
        int count = baseCount;
        RecentEntry[] entryArray = entries;
        int length = entryArray.length;
        // Counts the prefix of non-null slots, which is valid because add never leaves gaps.
        for (int i = scanStart; i < length && entryArray[i] != null; i++) {
            count++;
        }
        return count;
    }

    public synchronized RecentEntry[] toArray() {
        int size = size();
        // The returned array is separate from the buffer and has no null slots, though the
        // RecentEntry objects in it are shared with the buffer.
        RecentEntry[] copy = new RecentEntry[size];
        if (size > 0) {
            System.arraycopy(entries, startIndex, copy, copyOffset, size);
        }
        return copy;
    }
}
