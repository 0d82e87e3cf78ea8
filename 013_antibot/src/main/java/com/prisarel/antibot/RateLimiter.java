/*
 * Fixed-window counter: tryAcquire counts calls within Settings.RATE_WINDOW and reports when
 * Settings.RATE_LIMIT is passed, while reset starts a throttle period that isWithinWindow then
 * checks and clears.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter {

    private final AtomicInteger counter = new AtomicInteger();
    boolean throttled;
    volatile long lastTime;

    // Returns true once the count within the current window exceeds the limit.
    public boolean tryAcquire(boolean exemptBots) {
        long now = System.currentTimeMillis();
        // A call made after the window has elapsed opens a new window with count 1 and never
        // exceeds the limit. For example, with a limit of 3, the fourth call inside one window
        // returns true.
        if (now - this.lastTime >= Settings.RATE_WINDOW.getValue()) {
            this.counter.set(1);
            this.lastTime = now;
        } else {
            int count = this.counter.incrementAndGet();
            if (count > Settings.RATE_LIMIT.getValue()) {
                if (exemptBots && count > Settings.BLOCK_LIMIT.getValue()) {
                    this.reset(now);
                }
                return true;
            }
        }
        return false;
    }

    public boolean isWithinWindow(long now, long window) {
        if (this.throttled) {
            if (now - this.lastTime <= window) {
                return true;
            }
            this.throttled = false;
        }
        return false;
    }

    public void reset(long now) {
        this.throttled = true;
        this.lastTime = now;
    }
}
