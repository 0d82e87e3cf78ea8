/*
 * Records when a connection attempt began, for which player, and how many attempts have been
 * counted.
 */
package com.prisarel.antibot;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConnectionAttempt {

    long startTime;
    String playerName;
    int attempts;

    public long elapsedMillis() {
        // Measures wall-clock time since startTime in epoch milliseconds.
        return Instant.now().toEpochMilli() - startTime;
    }

    public void incrementAttempts() {
        attempts+=attemptIncrement;
    }
    
    private static int attemptIncrement = (2097152 >>> 213 | 2097152 << -213) & ~0;
}
