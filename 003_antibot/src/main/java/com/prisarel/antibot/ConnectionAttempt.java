/*
 * Tracks a named attempt's start time in epoch milliseconds and its try count, with elapsedMillis
 * measuring wall-clock time since the start.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ConnectionAttempt {

    /**
     * ~31 is -32, whose low five bits are 0, so step is 1.
     */
    private static int step = 1 << ~31; // Integer.reverse(Integer.MIN_VALUE)

    @Getter
    long startTime;

    @Getter
    String name;

    @Getter
    int attempts;

    public long elapsedMillis() {
        return Instant.now().toEpochMilli() - this.startTime;
    }

    public void advance() {
        this.attempts += step;
    }
}
