/*
 * Declares scheduling for Runnable tasks and for Consumer tasks that receive their own Worker, run
 * asynchronously or not, once after a delay or repeatedly at an interval. The defaults fix the
 * unit at milliseconds and cast this to TaskSchedulerImpl, so they need that class.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler6 {

  Worker schedule(boolean async, Runnable task);

  Worker schedule(boolean async, Runnable task, long interval, long delay, TimeUnit unit);

  default Worker schedule(boolean async, Runnable task, long interval, long delay) {
    return ((TaskSchedulerImpl) this).schedule(async, task, interval, delay, TimeUnit.MILLISECONDS);
  }

  Worker schedule(boolean async, Consumer<Worker> task, long interval, long delay, TimeUnit unit);

  default Worker schedule(boolean async, Consumer<Worker> task, long interval, long delay) {
    return ((TaskSchedulerImpl) this).schedule(async, task, interval, delay, TimeUnit.MILLISECONDS);
  }

  Worker schedule(boolean async, Consumer<Worker> task, long delay, TimeUnit unit);

  default Worker schedule(boolean async, Consumer<Worker> task, long delay) {
    return ((TaskSchedulerImpl) this).schedule(async, task, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Forwards a one-shot Runnable with a millisecond delay to TaskSchedulerImpl, a form this
   * interface declares only for Consumer tasks.
   */
  default Worker runDelayedMillis(boolean async, Runnable task, long delay) {
    return ((TaskSchedulerImpl) this).schedule(async, task, delay, TimeUnit.MILLISECONDS);
  }
}
