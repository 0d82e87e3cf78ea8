/*
 * Holds a name with a timestamp and an attempt counter. The age comes from the current clock and
 * each increment adds one fixed static step.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class TimedEntry2 {
    /**
     * Java masks int shift distances to their low five bits, which decides this constant's value.
     */
    private static int ATTEMPT_STEP = (65536 >>> 48 | 65536 << -48) & ~0;
    long timestamp;
    String name;
    int attempts;

    public TimedEntry2(long timestamp, String name, int attempts) {
        this.timestamp = timestamp;
        this.name = name;
        this.attempts = attempts;
    }

    public long getElapsedMillis() {
        // Treats timestamp as epoch milliseconds, so a future timestamp yields a negative age.
        return Instant.now().toEpochMilli() - this.timestamp;
    }

    public void incrementAttempts() {
        // Plain int addition, which wraps silently on overflow.
        this.attempts += ATTEMPT_STEP;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }
    public int getAttempts() {
        return this.attempts;
    }
}
