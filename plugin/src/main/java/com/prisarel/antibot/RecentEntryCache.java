/*
 * Records up to ten join attempts in a fixed array filled from index 0, and its methods
 * synchronize on the object. add appends a new name or bumps the count when the name equals the
 * last entry's, while size and toArray read the filled prefix.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class RecentEntryCache {

    volatile int writeIndex = 0;
    private static final int capacity = 10;
    final JoinAttempt[] entries = new JoinAttempt[capacity];

    public synchronized int size() {
        boolean zeroEmpty = entries[0] == null;
        if (zeroEmpty) {
            return 0;
        }
        // Slots fill in order with no gaps, so a filled last slot means all ten are used.
        boolean lastFilled = entries[entries.length - 1] != null;
        if (lastFilled) {
            return entries.length;
        }
        int count = 1;
        for (int i = 1, len = entries.length; i < len; i++) {
            if (entries[i] != null) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    public synchronized JoinAttempt[] toArray() {
        int size = size();
        JoinAttempt[] clone = new JoinAttempt[size];
        if (size > 0) {
            System.arraycopy(entries, 0, clone, 0, size);
        }
        return clone;
    }

    public synchronized void add(String name) {
        // new names are dropped once the buffer is full
        if (writeIndex < entries.length) {
            int last = writeIndex - 1;
            if (last >= 0) {
                // a repeated name only updates the previous entry
                JoinAttempt attempt = entries[last];
                // Only the latest entry is compared, so adding A, B, A creates three entries.
                if (attempt != null && attempt.getName().equals(name)) {
                    attempt.increment();
                    return;
                }
            }
            entries[writeIndex++] = new JoinAttempt(Instant.now().toEpochMilli(), name, 1);
        }
    }
}
