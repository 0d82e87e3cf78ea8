/*
 * Counts calls from one source in fixed time windows. tryAcquire restarts the count once
 * ConfigLoader.seedL milliseconds have passed since lastWindowStart and reports true when the
 * count exceeds seedM. With advancedAntiBot, going past seedN also calls startWindow, which sets
 * limited so that isThrottled reports true until windowMillis elapse. lastWindowStart is shared by
 * both mechanisms.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter {

    boolean limited;
    volatile long lastWindowStart;
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * Strict comparison: with the window starting at 5000 and windowMillis 1000, the result is
     * true at 6000, while at 6001 the flag clears and the result is false.
     */
    public boolean isThrottled(long currentTime, long windowMillis) {
        if (this.limited) {
            if (currentTime - this.lastWindowStart > windowMillis) {
                this.limited = false;
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Also moves lastWindowStart, which restarts tryAcquire's counting window.
     */
    public void startWindow(long currentTime) {
        this.limited = true;
        this.lastWindowStart = currentTime;
    }

    public boolean tryAcquire(boolean advancedAntiBot) {
        long now = System.currentTimeMillis();
        if (now - this.lastWindowStart >= ConfigLoader.seedL.getValue()) {
            // A restart counts the current call as 1. With seedM 3, the following calls count 2,
            // 3, 4, and the one counted as 4 is the first to return true.
            this.counter.set(Integer.reverse(Integer.MIN_VALUE));
            this.lastWindowStart = now;
        } else {
            int number = this.counter.incrementAndGet();
            if (number > ConfigLoader.seedM.getValue()) {
                if (advancedAntiBot && number > ConfigLoader.seedN.getValue()) {
                    this.startWindow(now);
                }
                return Integer.reverse(Integer.MIN_VALUE) != 0;
            }
        }

        return 0x0 != 0;
    }
}
