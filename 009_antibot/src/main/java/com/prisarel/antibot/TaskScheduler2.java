/*
 * Declares a scheduler whose calls each take an async flag and return a TaskHandle, and which run
 * a task once, after a delay, or repeatedly with a period. Runnable and Consumer<TaskHandle>
 * variants are offered side by side. Overloads without a TimeUnit pass their arguments on with
 * TimeUnit.MILLISECONDS. Task listing and termination waiting both delegate to the PendingTracker
 * from getPool, so an implementer supplies only the abstract methods.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler2 {
   TaskHandle scheduleConsumer(boolean async, Consumer<TaskHandle> task, long delay, TimeUnit unit);

   TaskHandle scheduleRunnable(boolean async, Runnable task);

   TaskHandle scheduleConsumer(boolean async, Consumer<TaskHandle> task);

   default TaskHandle scheduleConsumerAfter(boolean async, Consumer<TaskHandle> task, long delay) {
      return this.scheduleConsumer(async, task, delay, TimeUnit.MILLISECONDS);
   }

   default TaskHandle scheduleConsumerAtRate(boolean async, Consumer<TaskHandle> task, long delay, long period) {
      return this.scheduleConsumerAtRate(async, task, delay, period, TimeUnit.MILLISECONDS);
   }

   void cancelAll();

   /**
    * Returns whatever the tracker's awaitCompletion reports for the same timeout and unit, and
    * lets its InterruptedException propagate.
    */
   default boolean awaitTermination(int timeout, TimeUnit unit) throws InterruptedException {
      return this.getPool().awaitCompletion(timeout, unit);
   }

   TaskHandle scheduleRunnableAfter(boolean async, Runnable task, long delay, TimeUnit unit);

   TaskHandle scheduleRunnableAtRate(boolean async, Runnable task, long delay, long period, TimeUnit unit);

   default Collection<TaskHandle> getTasks() {
      return this.getPool().snapshot();
   }

   PendingTracker getPool();

   default TaskHandle scheduleRunnableAtRate(boolean async, Runnable task, long delay, long period) {
      return this.scheduleRunnableAtRate(async, task, delay, period, TimeUnit.MILLISECONDS);
   }

   TaskHandle scheduleConsumerAtRate(boolean async, Consumer<TaskHandle> task, long delay, long period, TimeUnit unit);

   default TaskHandle scheduleRunnableAfter(boolean async, Runnable task, long delay) {
      return this.scheduleRunnableAfter(async, task, delay, TimeUnit.MILLISECONDS);
   }
}
