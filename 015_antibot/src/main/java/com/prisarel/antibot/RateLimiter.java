/*
 * Counts requests in fixed windows of RATE_WINDOW milliseconds and tracks a throttled state.
 * tryAcquire reports true once a window's count exceeds RATE_LIMIT, and above BLOCK_LIMIT, when
 * shouldBlock is true, it calls startWindow. After that, isWithinWindow reports true until
 * ddosResetTime has passed.
 */
package com.prisarel.antibot;

import java.util.concurrent.atomic.AtomicInteger;

class RateLimiter {
   volatile long lastWindowStart;
   private final AtomicInteger requestCounter = new AtomicInteger();
   boolean throttled;

   public boolean isWithinWindow(long currentTime, long ddosResetTime) {
      if (this.throttled) {
         // With lastWindowStart 1000 and ddosResetTime 500, a time of 1400 returns true; a time of
         // 1600 clears throttled and returns false.
         if (currentTime - this.lastWindowStart > ddosResetTime) {
            this.throttled = false;
         } else {
            return true;
         }
      }

      return false;
   }

   // Returns true once the number of requests in the current window exceeds the limit.
   public boolean tryAcquire(boolean shouldBlock) {
      long currentTime = System.currentTimeMillis();
      // On the first call lastWindowStart is 0, so the elapsed time exceeds the window and a new
      // window starts with count 1.
      if (currentTime - this.lastWindowStart >= AntiBotSettings.RATE_WINDOW.value()) {
         this.requestCounter.set(1);
         this.lastWindowStart = currentTime;
      } else {
         int count = this.requestCounter.incrementAndGet();
         if (count > AntiBotSettings.RATE_LIMIT.value()) {
            if (shouldBlock && count > AntiBotSettings.BLOCK_LIMIT.value()) {
               // startWindow moves lastWindowStart to now without resetting the counter, so the
               // window restarts while the count keeps growing.
               this.startWindow(currentTime);
            }
            return true;
         }
      }

      return false;
   }

   public void startWindow(long timestamp) {
      this.throttled = true;
      this.lastWindowStart = timestamp;
   }
}
