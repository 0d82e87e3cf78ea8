/*
 * Tracks registered callback targets and lets a caller wait until as many unregister() calls have
 * happened as there were targets when the wait began. Every list change and the latch creation
 * lock on the list. await() creates a latch sized to the current count, and each unregister()
 * counts it down.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskLifecycle {
   private final List<TaskCallbackTarget> targets = new ArrayList<>();
   private volatile CountDownLatch latch;

   public List<TaskCallbackTarget> snapshot() {
      synchronized (this.targets) {
         return WrappedList.copyOf(this.targets);
      }
   }

   public void unregister(TaskCallbackTarget target) {
      synchronized (this.targets) {
         this.targets.remove(target);
         if (this.latch != null) {
            this.latch.countDown();
         }
      }
   }

   public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
      synchronized (this.targets) {
         if (this.latch == null) {
            // Targets registered after the latch is created do not raise its count.
            this.latch = new CountDownLatch(this.targets.size());
         }
      }

      boolean completed = this.latch.await(timeout, unit);
      // Clearing the latch after the wait makes the next await() start a fresh one. unregister()
      // calls made while no latch exists are not counted.
      this.latch = null;
      return completed;
   }

   public void register(TaskCallbackTarget target) {
      synchronized (this.targets) {
         this.targets.add(target);
      }
   }
}
