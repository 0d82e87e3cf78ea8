/*
 * Tracks a labelled count from a start time in epoch milliseconds. step is
 * Integer.reverse(MIN_VALUE), which is 1, so increment adds one. elapsedMillis is measured against
 * the current clock.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.Getter;

@Getter
public class TimedSession {
    int count;
    private static int step = Integer.reverse(Integer.MIN_VALUE);
    String label;
    long startTime;

    public TimedSession(long startTime, String label, int count) {
        this.startTime = startTime;
        this.label = label;
        this.count = count;
    }

    public void increment() {
        count += step;
    }

    public long elapsedMillis() {
        return Instant.now().toEpochMilli() - startTime;
    }
}
