package com.prisarel.antibot;

import java.time.Instant;

import lombok.Getter;

@Getter
public class LoginAttempt {

    // evaluates to 1
    private static int attemptStep = Integer.reverse(Integer.MIN_VALUE);
    int attempts;
    String name;

    // time when this attempt started, in epoch milliseconds
    long startTime;

    public LoginAttempt(long startTime, String name, int attempts) {
        this.startTime = startTime;
        this.name = name;
        this.attempts = attempts;
    }

    /*
     * Counts one more attempt.
     */
    public void incrementAttempts() {
        // Plain int addition, so the count wraps negative past Integer.MAX_VALUE.
        attempts += attemptStep;
    }

    /*
     * Milliseconds passed since startTime.
     */
    public long getElapsedMillis() {
        // Negative if startTime lies after the current clock time.
        return Instant.now().toEpochMilli() - startTime;
    }
}
