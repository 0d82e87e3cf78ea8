/*
 * Scheduling API in two forms: tasks that receive their Worker as a Consumer, and plain Runnable
 * tasks. Each call returns a Worker. The millisecond defaults cast this to TaskScheduler5 and
 * forward to its methods with TimeUnit.MILLISECONDS, so implementers must also implement
 * TaskScheduler5 or get a ClassCastException.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler7 {

  /**
   * A lambda with one parameter picks this overload, while one with none picks the Runnable
   * overload below.
   */
  default Worker schedule(boolean async, Consumer<Worker> task, long delay, long interval) {
    return ((TaskScheduler5) this).scheduleRepeating(async, task, delay, interval, TimeUnit.MILLISECONDS);
  }

  Worker scheduleDelayed(boolean async, Consumer<Worker> task, long delay, TimeUnit unit);

  default Worker scheduleDelayedMillis(boolean async, Consumer<Worker> task, long delay) {
    return ((TaskScheduler5) this).scheduleDelayed(async, task, delay, TimeUnit.MILLISECONDS);
  }

  Worker scheduleOnce(boolean async, Consumer<Worker> task);

  Worker runDelayed(boolean async, Runnable task, long delay, TimeUnit unit);

  default Worker schedule(boolean async, Runnable task, long delay, long interval) {
    // Forwards to runRepeating, with delay and interval both in milliseconds.
    return ((TaskScheduler5) this).runRepeating(async, task, delay, interval, TimeUnit.MILLISECONDS);
  }

  Worker runOnce(boolean async, Runnable task);

  Worker runRepeating(boolean async, Runnable task, long delay, long interval, TimeUnit unit);
}
