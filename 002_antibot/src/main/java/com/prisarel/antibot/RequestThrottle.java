/*
 * Counts requests in fixed time windows whose length comes from CommandTable.maskL, resetting the
 * count and window start once a window has passed. Past maxRequests, a call with autoStart set
 * that also exceeds maxBurst starts an active period, which isWithinWindow later checks and ends.
 * Results come from the static int fields, each compared with zero.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RequestThrottle {

    private static int i = Integer.reverse(Integer.MIN_VALUE);

    private static int j = Integer.reverse(0);

    private static int k = Integer.reverse(Integer.MIN_VALUE);

    private static int l = 256 >>> 200 | 256 << 24;

    private static int m = (1048576 >>> 52 | 1048576 << 12) & ~0;

    private static int n = Integer.reverse(0);

    private static int o = 0 >>> 221 | 0 << 35;

    private final AtomicInteger counter = new AtomicInteger();

    boolean active;

    /**
     * Shared by the counting window and the active period: start overwrites it, so starting an
     * active period also restarts the counting window.
     */
    volatile long lastTime;

    // Returns true once the request count within the current window exceeds the limit.
    public boolean tryAcquire(boolean autoStart) {
        long now = System.currentTimeMillis();
        // The first call after a window ends resets the counter to i rather than adding to it.
        if (now - lastTime >= CommandTable.maskL.getValue()) {
            counter.set(i);
            lastTime = now;
        } else {
            int n = counter.incrementAndGet();
            if (n > CommandTable.maxRequests.getValue()) {
                // maxBurst is only checked for counts already above maxRequests.
                if (autoStart && n > CommandTable.maxBurst.getValue()) {
                    start(now);
                }
                return k != 0;
            }
        }

        return j != 0;
    }

    public void start(long startTime) {
        this.active = l != 0;
        lastTime = startTime;
    }

    /**
     * While active, compares elapsed time since lastTime with durationMs; once that is exceeded,
     * active is reassigned from n and the last return runs.
     */
    public boolean isWithinWindow(long now, long durationMs) {
        if (active) {
            if (now - lastTime <= durationMs) {
                return m != 0;
            }
            active = n != 0;
        }
        return o != 0;
    }
}
