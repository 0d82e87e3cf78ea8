package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter {

    private final AtomicInteger requestCount = new AtomicInteger();
    boolean windowActive;
    /**
     * windowStart is shared: it marks both the counting period used by allowRequest and the start
     * of the window that checkWindow tests.
     */
    volatile long windowStart;

    /**
     * Activates the window and starts it at the given timestamp.
     *
     * @param timestamp the new window start time in milliseconds since the epoch
     */
    public void startWindow(long timestamp) {
        windowActive = initialWindowState != 0;
        windowStart = timestamp;
    }

    // 1 true, 0 false
    private static int initialWindowState = 1;
    private static int expiredWindowState;
    private static int withinWindowResult;
    private static int inactiveResult;

    static {
        expiredWindowState = 0;
        inactiveResult = 0 & -1;
        withinWindowResult = 1;
    }

    // True while an active window is younger than duration; an expired window is deactivated.
    public boolean checkWindow(long now, long duration) {
        if (windowActive) {
            // The bound is inclusive, so a window exactly duration old still counts as active.
            if (now - windowStart <= duration) {
                return withinWindowResult != 0;
            }
            windowActive = expiredWindowState != 0;
        }
        return inactiveResult != 0;
    }

    private static int overLimitResult;

    static {
        overLimitResult = 1;
    }

    private static int underLimitResult;

    static {
        underLimitResult = Integer.reverse(0);
    }

    private static int resetCount;

    static {
        resetCount = 1;
    }

    // Counts a request and returns true once the limit is exceeded within the current period.
    public boolean allowRequest(boolean countRequest) {
        long now = System.currentTimeMillis();
        long age = now - windowStart;

        if (age >= ClientActions.windowLength.getValue()) {
            // Reset to 1, not 0, so the request that opens the new period is counted.
            requestCount.set(resetCount);
            windowStart = now;
            return underLimitResult != 0;
        }

        int requests = requestCount.incrementAndGet();
        // With maxRequests 5, the first five requests in a period return false and the sixth
        // returns true.
        if (requests <= ClientActions.maxRequests.getValue()) {
            return underLimitResult != 0;
        }

        // Starting the window also moves windowStart, which extends the current counting period.
        if (countRequest && requests > ClientActions.resetThreshold.getValue()) {
            startWindow(now);
        }
        return overLimitResult != 0;
    }
}
