package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks request rate and manages throttle state.
 */
class RateLimiter {

    private final AtomicInteger requestCount = new AtomicInteger();
    volatile long lastWindowStart;
    boolean throttled;

    /**
     * Checks whether the current request exceeds the rate limit.
     * Resets the counter window if a new period has started.
     *
     * @param checkDynamicThrottle if true, may activate throttling
     * @return true if rate exceeded
     */
    public boolean tryAcquire(boolean checkDynamicThrottle) {
        long now = System.currentTimeMillis();

        // The window is RATE_WINDOW ms long. Since lastWindowStart starts at 0, the first call
        // always opens a new window.
        if (now - lastWindowStart >= ConfigKey.RATE_WINDOW.getValue()) {
            // the current request is the first one of the new window
            requestCount.set(1);
            lastWindowStart = now;
        } else {
            int count = requestCount.incrementAndGet();
            int limit = ConfigKey.RATE_LIMIT.getValue();
            if (count > limit) {
                // Passing RATE_LIMIT only rejects the request; throttle starts once the count also
                // passes THROTTLE_THRESHOLD. With limit 10 and threshold 20, requests 11 to 20 are
                // rejected and request 21 starts throttling.
                if (checkDynamicThrottle && count > ConfigKey.THROTTLE_THRESHOLD.getValue()) {
                    startThrottle(now);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Activates throttle mode.
     *
     * @param now current time millis
     */
    public void startThrottle(long now) {
        this.throttled = true;
        // This moves the counting window too, but the count is kept.
        this.lastWindowStart = now;
    }

    /**
     * Checks whether throttling should apply for the given timestamp.
     *
     * @param now current time millis
     * @param delay time window in millis
     * @return true if the request should be throttled
     */
    public boolean shouldThrottle(long now, long delay) {
        if (this.throttled) {
            // The bound is inclusive. Throttling clears on the first check after the delay has
            // passed.
            if (now - this.lastWindowStart <= delay) {
                return true;
            }
            this.throttled = false;
        }
        return false;
    }
}
