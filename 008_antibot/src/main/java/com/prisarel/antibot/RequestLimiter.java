/*
 * Counts requests in fixed time windows and keeps a temporary block flag. tryAcquire starts a new
 * window once RateSettings.RATE_WINDOW milliseconds have passed. Otherwise it increments the
 * counter and returns true once the count passes RATE_LIMIT. When asked to penalize and the count
 * also passes BLOCK_LIMIT, it calls startBlock. isWithinWindow then reports the block until
 * windowMs has elapsed. windowStart is shared by both mechanisms, so each one moves the other's
 * reference time.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RequestLimiter {

    static int windowFlag;
    /**
     * Shift counts are taken modulo 32, so this is 128 >>> 7 | 128 << 25. The left part is 1 and
     * the right overflows to 0, giving 1, so a window reset counts the resetting request as the
     * first.
     */
    static int burstLimit = 128 >>> 39 | 128 << ~39 + 1;
    static int activeValue = (8 >>> 67 | 8 << -67) & ~0;
    static int passValue;
    static int allowValue;
    static int denyValue;
    static int blockValue;

    static {
        // Integer.reverse moves bit 31 to bit 0, so denyValue and blockValue are 1 and allowValue
        // and passValue are 0. The returns below compare these with zero to produce true or false.
        denyValue = Integer.reverse(-2147483648);
        allowValue = Integer.reverse(0);
        blockValue = Integer.reverse(-2147483648);
        windowFlag = 0 >>> 123 | 0 << ~123 + 1;
        passValue = Integer.reverse(0);
    }

    final AtomicInteger counter;
    volatile long windowStart;
    boolean throttled;

    {
        counter = new AtomicInteger();
    }

    // Returns true once the request count in the current window exceeds the limit
    public boolean tryAcquire(boolean penalize) {
        long now = System.currentTimeMillis();
        if (now - windowStart >= RateSettings.RATE_WINDOW.get()) {
            // Example with RATE_LIMIT 3: the resetting request sets 1 and is allowed. The next two
            // reach 2 and 3 and pass, and the fourth reaches 4 and is refused.
            counter.set(burstLimit);
            windowStart = now;
        } else {
            int current = counter.incrementAndGet();
            if (current > RateSettings.RATE_LIMIT.get()) {
                if (penalize && current > RateSettings.BLOCK_LIMIT.get()) {
                    // startBlock also moves windowStart to now, so the counting window restarts
                    // from the moment of the block.
                    startBlock(now);
                }
                return denyValue != 0;
            }
        }
        return allowValue != 0;
    }

    public void startBlock(long now) {
        throttled = activeValue != 0;
        windowStart = now;
    }

    // Returns true while a block started less than windowMs ago is still active
    public boolean isWithinWindow(long now, long windowMs) {
        if (throttled) {
            // The bound is inclusive: a block started exactly windowMs ago still counts as active.
            if (now - windowStart <= windowMs) {
                return blockValue != 0;
            }
            throttled = windowFlag != 0;
        }
        return passValue != 0;
    }
}
