/*
 * Counts named attempts and keeps a start time in epoch milliseconds; getElapsed measures how old
 * that start time is against the current clock.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class TimedCounter {
    long time;
    int attempts;
    String name;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so each incrementAttempts call adds one.
     */
    private static int STEP = Integer.reverse(Integer.MIN_VALUE);


    public TimedCounter(long time, String name, int attempts) {
        this.time = time;
        this.name = name;
        this.attempts = attempts;
    }

    public long getElapsed() {
        return Instant.now().toEpochMilli() - time;
    }

    public int getAttempts() {
        return attempts;
    }

    public String getName() {
        return name;
    }

    public void incrementAttempts() {
        attempts += STEP;
    }

    public long getTime() {
        return time;
    }
}
