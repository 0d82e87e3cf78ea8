package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed window rate limiter with a cooldown that starts once the hard limit is exceeded.
 */
class ThrottleGate {

    private final AtomicInteger requestCounter = new AtomicInteger();

    volatile long lastWindowStart;

    boolean throttled;

    /**
     * Counts an attempt and returns true when the current window has exceeded the attempt limit.
     */
    public boolean tryAcquire(boolean reachedHardLimit) {
        long now = System.currentTimeMillis();
        if (now - lastWindowStart >= AntiBotConfig.windowMillis.value()) {
            requestCounter.set(1);
            lastWindowStart = now;
        } else {
            int count = requestCounter.incrementAndGet();
            if (count > AntiBotConfig.maxAttempts.value()) {
                if (reachedHardLimit && count > AntiBotConfig.hardLimit.value())
                    startCooldown(now);
                return true;
            }
        }

        return false;
    }

    public void startCooldown(long now) {
        throttled = true;
        lastWindowStart = now;
    }

    public boolean isCoolingDown(long now, long durationMillis) {
        if ((throttled)) {
            if ((now - lastWindowStart) <= durationMillis) return true;
            throttled = false;
        }
        
        return false;
    }
}
