package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Join rate limiter. Counts joins in a fixed window
 * (lastTime resets when the interval is exceeded) and signals when
 * auto-block should be started.
 */
class JoinThrottle {

    /** whether AutoBlock is currently active */
    boolean active;

    private final AtomicInteger counter = new AtomicInteger();
    /** timestamp (ms) of when the current join window started */
    volatile long lastTime;

    /** Open the AutoBlock throttle window at the given timestamp. */
    public void start(long time) {
        this.active = true;
        lastTime = time;
    }

    /**
     * Returns true if the current join behavior (since start()) is still within
     * the allowed throttle window (duration).
     */
    public boolean isWithinWindow(long currentTime, long duration) {
        if (active) {
            if (currentTime - lastTime > duration) {
                active = false;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Counts a join.
     * Resets the counter window once the configured interval has elapsed;
     * returns true when the join limit is exceeded and, if shouldCauseAutoBlock
     * is set and the auto-block threshold is exceeded too, starts auto-block.
     */
    public boolean tryAcquire(boolean shouldCauseAutoBlock) {
        long currentTime = System.currentTimeMillis();
        // Once the interval has passed, a new window opens and this join counts as 1, so it never
        // reports the limit. lastTime starts at 0, so the first call always opens a window.
        if (currentTime - lastTime >= GuardSettings.JOIN_INTERVAL.getValue()) {
            counter.set(1);
            lastTime = currentTime;
        } else {
            int currentCount = counter.incrementAndGet();
            if (currentCount > GuardSettings.MAX_JOINS.getValue()) {
                // Auto-block needs the count above both MAX_JOINS and AUTO_BLOCK_JOINS. start()
                // moves lastTime forward without resetting the counter.
                if (shouldCauseAutoBlock && currentCount > GuardSettings.AUTO_BLOCK_JOINS.getValue()) {
                    start(currentTime);
                }
                return true;
            }
        }
        return false;
    }
}
