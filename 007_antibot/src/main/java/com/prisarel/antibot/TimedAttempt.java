/*
 * Records an attempt's start time, name and counter, and measures elapsed time against the current
 * epoch milliseconds.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.Getter;

@Getter
public class TimedAttempt {

    long startMillis;

    /**
     * Shared by all instances; each increment adds this step rather than one.
     */
    private static int attemptStep = 16384 >>> 238 | 16384 << -238;

    int attempts;

    String name;

    public TimedAttempt(long startMillis, String name, int attempts) {
        this.startMillis = startMillis;
        this.name = name;
        this.attempts = attempts;
    }

    public long elapsedMillis() {
        return Instant.now().toEpochMilli() - startMillis;
    }

    public void incrementAttempts() {
        attempts += attemptStep;
    }
}
