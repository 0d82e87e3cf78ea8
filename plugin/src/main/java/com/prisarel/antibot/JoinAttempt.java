/*
 * Tracks a join attempt by name: its start time in epoch milliseconds, an attempt counter raised
 * by increment, and the time elapsed since start.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class JoinAttempt {

    String name;
    /**
     * Shared by all instances; each increment adds this amount to attempts.
     */
    static int step = Integer.reverse(Integer.MIN_VALUE);

    long time;
    int attempts;

    public void increment() {
        this.attempts += step;
    }

    public long getTime() {
        return this.time;
    }

    public String getName() {
        return this.name;
    }

    public JoinAttempt(long time, String name, int attempts) {
        this.time = time;
        this.name = name;
        this.attempts = attempts;
    }

    /**
     * Measured against the current wall clock, so a stored time later than now yields a negative
     * result.
     */
    public long getElapsedMillis() {
        return Instant.now().toEpochMilli() - this.time;
    }

    public int getAttempts() {
        return this.attempts;
    }
}
