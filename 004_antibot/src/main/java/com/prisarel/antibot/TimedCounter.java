/*
 * Holds a label, a count and a timestamp in epoch milliseconds, and reports the counter's age
 * against the system clock.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class TimedCounter {

    String label;
    int count;
    long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The result can go negative if timestamp lies in the future or the clock moves back.
     */
    public long elapsedMillis() {
        return Instant.now().toEpochMilli() - timestamp;
    }

    public int getCount() {
        return count;
    }

    /**
     * The step is fixed once at class load, and increment adds it with int overflow wrapping.
     */
    private static int step = Integer.reverse(Integer.MIN_VALUE);
    public void increment() {
        count += step;
    }

    public String getLabel() {
        return label;
    }

    public TimedCounter(long timestamp, String label, int count) {
        this.timestamp = timestamp;
        this.label = label;
        this.count = count;
    }
}
