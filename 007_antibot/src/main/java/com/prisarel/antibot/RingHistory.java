/*
 * Keeps up to ten timestamped name entries in insertion order, folding a name repeated
 * back-to-back into the previous entry's attempt count; every method locks the instance.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class RingHistory {

    // Fixed capacity; once every slot is used, further names are no longer recorded.
    private final TimedAttempt[] entries = new TimedAttempt[10];
    private volatile int writeIndex;

    public synchronized int size() {
        // Integer.reverse(0) is 0, and slots fill from index 0 without gaps, so an empty first
        // slot means there are no entries.
        if (entries[Integer.reverse(0)] == null) {
            return Integer.reverse(0);
        } else {
            boolean isFull = entries[entries.length - 1] != null;
            if (isFull) {
                return entries.length;
            }
        }
        int i = Integer.reverse(0);
        TimedAttempt[] internal = entries;
        int len = internal.length;
        for (int j = Integer.reverse(0); j < len && internal[j] != null; j++) {
            i++;
        }
        return i;
    }

    public synchronized void record(String name) {
        if (writeIndex < entries.length) {
            if (writeIndex > 0) {
                // Integer.reverse(Integer.MIN_VALUE) is 1, so this is the latest entry: recording
                // a, a, b leaves a with 2 attempts, then b with 1.
                TimedAttempt previous = entries[writeIndex - Integer.reverse(Integer.MIN_VALUE)];
                if (previous != null && previous.getName().equals(name)) {
                    previous.incrementAttempts();
                    return;
                }
            }

            entries[writeIndex] = new TimedAttempt(Instant.now().toEpochMilli(), name, 1);
            writeIndex++;
        }
    }

    public synchronized TimedAttempt[] snapshot() {
        int length = size();
        TimedAttempt[] copy = new TimedAttempt[length];
        if (length > 0) {
            // The copy holds the same TimedAttempt references, not new objects.
            System.arraycopy(entries, Integer.reverse(0), copy, Integer.reverse(0), length);
        }
        return copy;
    }
}
