/*
 * Fixed-window request limiting with a temporary block flag. tryAcquire counts requests since
 * lastWindowStart and starts a new window once the configured window has elapsed. markBlocked
 * reuses lastWindowStart as the block start, which isBlockedWithin measures its timeout from.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter2 {
    private final AtomicInteger requestCount = new AtomicInteger();
    volatile long lastWindowStart;
    boolean blocked;

    // Returns true when the request count in the current window exceeds the limit.
    public boolean tryAcquire(boolean record) {
        long currentTime = System.currentTimeMillis();
        // lastWindowStart starts at 0, so the first call opens a window. With a max of 5, the
        // sixth request in one window returns true.
        if (currentTime - lastWindowStart < BotConfig.rateLimitWindow.getValue()) {
            int count = requestCount.incrementAndGet();
            if (count > BotConfig.rateLimitMax.getValue()) {
                if (record && count > BotConfig.rateLimitBlockThreshold.getValue()) {
                    markBlocked(currentTime);
                }
                return true;
            }
            return false;
        } else {
            // Set to 1 so the current request is counted in the new window.
            requestCount.set(1);
            lastWindowStart = currentTime;
            return false;
        }
    }

    public void markBlocked(long currentTime) {
        blocked = true;
        // Setting this also restarts the window, but requestCount is not reset.
        lastWindowStart = currentTime;
    }

    public boolean isBlockedWithin(long currentTime, long blockedTimeoutMillis) {
        if (blocked) {
            long diff = currentTime - lastWindowStart;
            if (diff <= blockedTimeoutMillis) {
                return true;
            }
            // Clears an expired block so later calls skip the time check.
            blocked = false;
        }
        return false;
    }
}
