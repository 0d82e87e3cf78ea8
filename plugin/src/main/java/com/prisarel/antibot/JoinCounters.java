/*
 * Holds three static int counters shared class-wide, with no locking.
 */
package com.prisarel.antibot;

public class JoinCounters {
    public static int attemptCount;
    private static int pendingCount;
    public static int activeCount;
}
