/*
 * Records up to ten connection attempts in arrival order, folding a repeat of the previous name
 * into that entry's count instead of adding a new slot. Once ten slots are filled, further records
 * are ignored. Entries are filled without gaps, so size counts leading non-null slots and snapshot
 * copies that prefix.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CircularHistory {

    private final int max = 10;
    private final ConnectionAttempt[] entries = new ConnectionAttempt[max];
    private volatile int cursor;

    public synchronized int size() {
        if (entries[0] == null) {
            return 0;
        } else {
            if (entries[entries.length - 1] != null) {
                return entries.length;
            } else {
                int i = 0;
                for (ConnectionAttempt entry : entries) {
                    if (entry != null) {
                        i++;
                    } else {
                        break;
                    }
                }
                return i;
            }
        }
    }

    public synchronized void record(String message) {
        if (cursor < entries.length) {
            // consecutive attempts with the same name are merged into the last entry
            if (cursor > 0) {
                ConnectionAttempt last = entries[cursor - 1];
                // Only the most recent entry is compared: "a", "a", "b", "a" gives three entries,
                // the first with one increment.
                if (last != null && last.getPlayerName().equals(message)) {
                    last.incrementAttempts();
                    return;
                }
            }
            entries[cursor++] = new ConnectionAttempt(Instant.now().toEpochMilli(), message, 1);
        }
    }

    public synchronized ConnectionAttempt[] snapshot() {
        int length = size();
        ConnectionAttempt[] copy = new ConnectionAttempt[length];
        if (length > 0) {
            // Copies references only; later merges still update the shared ConnectionAttempt
            // objects.
            System.arraycopy(entries, 0, copy, 0, length);
        }
        return copy;
    }
}
