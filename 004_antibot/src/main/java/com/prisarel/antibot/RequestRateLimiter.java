/*
 * Counts request attempts in a fixed time window and can put the caller into a timed block.
 * registerAttempt starts a new window once attemptWindow has passed since lastTimestamp, otherwise
 * counts the attempt against limitCount, and past blockThreshold calls startBlock if allowReset is
 * true. isBlocked reports that block until timeWindow has passed from its start. lastTimestamp
 * marks both the window start and the block start, so starting a block also restarts the window.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RequestRateLimiter {

    volatile long lastTimestamp;
    boolean blocked;
    private final AtomicInteger attemptCounter = new AtomicInteger();
    private static int limitExceededResult = Integer.reverse(Integer.MIN_VALUE);
    private static int withinLimitResult;
    private static int resetCount = 262144 >>> 114 | 262144 << ~114 + 1;
    private static int blockOffValue;
    private static int blockOnValue = 8388608 >>> 55 | 8388608 << -55;
    private static int defaultResult;
    private static int withinWindowResult;

    static {
        withinLimitResult = 0 >>> 161 | 0 << -161;
        withinWindowResult = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        blockOffValue = Integer.reverse(0);
        defaultResult = (0 >>> 105 | 0 << -105) & ~0;
    }

    // A block lasts for timeWindow after it was started; once that has passed, the block is lifted.
    public boolean isBlocked(long now, long timeWindow) {
        if (blocked) {
            // The check includes the boundary: with a block started at 1000 and timeWindow 500, a
            // call at 1500 still takes this branch.
            if (now - this.lastTimestamp <= timeWindow) {
                return withinWindowResult != 0;
            }
            this.blocked = (blockOffValue != 0);
        }
        return defaultResult != 0;
    }

    public void startBlock(long l) {
        this.blocked = (blockOnValue != 0);
        this.lastTimestamp = l;
    }

    public boolean registerAttempt(boolean allowReset) {
        long currentTime = System.currentTimeMillis();
        // With attemptWindow 1000 and lastTimestamp 5000, a call at 6000 resets the counter, but
        // one at 5999 increments it.
        if (currentTime - this.lastTimestamp >= Config.attemptWindow.getValue()) {
            this.attemptCounter.set(resetCount);
            this.lastTimestamp = currentTime;
        } else {
            int count = this.attemptCounter.incrementAndGet();
            if (count > Config.limitCount.getValue()) {
                if (allowReset && count > Config.blockThreshold.getValue()) {
                    this.startBlock(currentTime);
                }
                return limitExceededResult != 0;
            }
        }
        return withinLimitResult != 0;
    }
}
