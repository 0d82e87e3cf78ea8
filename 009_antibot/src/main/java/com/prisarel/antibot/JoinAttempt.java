/*
 * Counts join attempts for one address, with a creation time in epoch milliseconds that
 * getElapsedMillis compares against the current clock.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class JoinAttempt {

    /**
     * This evaluates to 1, because int shifts use the low five bits of the count: 8 >>> 3 is 1 and
     * 8 << 29 overflows to 0.
     */
    private static int increment = 8 >>> 67 | 8 << -67;
    String address;
    int attempts;
    long timestamp;

    public JoinAttempt(long timestamp, String address, int attempts) {
        this.timestamp = timestamp;
        this.address = address;
        this.attempts = attempts;
    }

    public String getAddress() {
        return this.address;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getElapsedMillis() {
        return Instant.now().toEpochMilli() - this.timestamp;
    }

    public void incrementAttempts() {
        this.attempts += increment;
    }
}
