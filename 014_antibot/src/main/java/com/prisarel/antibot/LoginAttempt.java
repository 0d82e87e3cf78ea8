/*
 * Holds a username's login attempt count and a timestamp in epoch milliseconds, so callers can
 * read the count and how long ago that timestamp was.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class LoginAttempt {
    int attempts;
    long timestamp;
    String username;
    /**
     * Integer.reverse of MIN_VALUE is 1, so each increment adds one.
     */
    private static int step = Integer.reverse(Integer.MIN_VALUE);

    public int getAttempts() {
        return this.attempts;
    }

    public void incrementAttempts() {
        this.attempts += step;
    }

    /**
     * Assumes timestamp is in epoch milliseconds, as Instant.toEpochMilli gives.
     */
    public long getElapsedMillis() {
        return Instant.now().toEpochMilli() - this.timestamp;
    }

    public String getUsername() {
        return this.username;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public LoginAttempt(long timestamp, String username, int attempts) {
        this.timestamp = timestamp;
        this.username = username;
        this.attempts = attempts;
    }
}
