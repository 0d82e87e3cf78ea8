package com.prisarel.antibot;

import java.time.Instant;

import lombok.Generated;

public class RecentEntryCache {

    private final ConnectionAttempt[] entries = new ConnectionAttempt[10];
    @Generated
    public RecentEntryCache() {
    }
    private volatile int count;

    public synchronized void addEntry(String name) {
        if (count < entries.length) {
            if (count > 0) { // same name as the last entry: advance it instead of adding a new one
                ConnectionAttempt last = entries[count - 1];
                if (last != null && last.getName().equals(name)) {
                    last.advance();
                    return;
                }
            }
            entries[count] = new ConnectionAttempt(Instant.now().toEpochMilli(), name, 1);
            count++;
        }
    }

    // entries are filled from the front, so the first null marks the end
    public synchronized int size() {
        if (entries[0] == null) return 0;
        if (entries[entries.length - 1] != null) return entries.length;
        int i = 0;
        for (ConnectionAttempt entry : entries) {
            if (entry != null) {
                ++i;
            } else break;
        }
        return i;
    }

    public synchronized ConnectionAttempt[] snapshot() {
        int size = size();
        ConnectionAttempt[] result = new ConnectionAttempt[size];
        if (size > 0) {
            System.arraycopy(entries, 0, result, 0, size);
        }
        return result;
    }
}
