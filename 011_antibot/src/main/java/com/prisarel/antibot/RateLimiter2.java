package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter2 {

    private static int enabledFlag;
    private static int initialCount;
    private static int overLimitResult;
    private static int underLimitResult;
    private static int withinWindowResult;
    private static int activeFlag;
    private static int expiredResult;
    private final AtomicInteger counter = new AtomicInteger();
    volatile long lastTime;
    boolean windowOpen;


    public void setLastTime(long timestamp) {
        windowOpen = enabledFlag != 0;
        lastTime = timestamp;
    }

    public boolean isWithinWindow(long timestamp, long windowMillis) {
        if (windowOpen) {
            if (timestamp - lastTime <= windowMillis) {
                return withinWindowResult != 0;
            }
            windowOpen = activeFlag != 0;
        }
        return expiredResult != 0;
    }

    public boolean tryAcquire(boolean strict) {
        long current = System.currentTimeMillis();
        // A call at least zeroFlag's value after lastTime starts a new window, and this call
        // counts as 1.
        if (current - lastTime >= AddressChecks.zeroFlag.getValue()) {
            counter.set(initialCount);
            lastTime = current;
        } else {
            int count = counter.incrementAndGet();
            if (count > AddressChecks.threshold.getValue()) {
                // Past the second threshold in strict mode, this also opens the isWithinWindow
                // window and restarts timing from now.
                if (strict && count > AddressChecks.strictThreshold.getValue()) {
                    setLastTime(current);
                }
                return overLimitResult != 0;
            }
        }
        return underLimitResult != 0;
    }

    // Flag and result values, computed when the class is loaded.
    static {
        // reverse(MIN_VALUE) is 1 and reverse(0) is 0, so tryAcquire returns true only when over
        // the limit.
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        // The shift distances reduce mod 32 to 25 and 7, giving 1.
        initialCount = (33554432 >>> 249 | 33554432 << ~249 + 1) & ~0;
        overLimitResult = Integer.reverse(Integer.MIN_VALUE);
        underLimitResult = (0 >>> 68 | 0 << -68) & ~0;
        withinWindowResult = Integer.reverse(Integer.MIN_VALUE);
        activeFlag = Integer.reverse(0);
        expiredResult = Integer.reverse(0);
    }
}
