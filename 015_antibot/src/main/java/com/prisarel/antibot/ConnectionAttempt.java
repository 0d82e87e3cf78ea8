/*
 * Records when an attempt started, a name and an attempt count, and measures elapsed milliseconds
 * since startTime.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConnectionAttempt {

    long startTime;
    String name;
    int attempts;
    /**
     * Bit-reversing Integer.MIN_VALUE moves its single set bit to position zero, so each
     * incrementAttempts call adds one.
     */
    private static int attemptStep = Integer.reverse(Integer.MIN_VALUE);

    public long elapsedMillis() {
        // startTime must be epoch milliseconds for this difference to mean elapsed time.
        return Instant.now().toEpochMilli() - startTime;
    }

    public void incrementAttempts() {
        this.attempts += attemptStep;
    }
}
