/*
 * Declares scheduling of Runnable or Worker-consuming tasks, sync or async, with optional delay,
 * repeat interval and time unit, each call returning a Worker.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler3 {

  Worker schedule(boolean async, Consumer<Worker> task, long delay, long interval,
      TimeUnit unit);

  Worker schedule(boolean async, Consumer<Worker> task, long delay,
      TimeUnit unit);

  Worker schedule(boolean async, Runnable task, long delay,
      TimeUnit unit);

  // Defaults go through the concrete scheduler, which every instance is expected to be
  default Worker schedule(boolean async, Consumer<Worker> task, long delay) {
    // The delay is taken as milliseconds and passed on to the four-argument form.
    return ((TaskSchedulerImpl) this).schedule(async, task, delay, TimeUnit.MILLISECONDS);
  }

  Worker schedule(boolean async, Consumer<Worker> task);

  default Worker schedule(boolean async, Runnable task, long delay, long interval) {
    // Both delay and interval are taken as milliseconds and passed on to the five-argument form.
    return ((TaskSchedulerImpl) this).schedule(async, task, delay, interval, TimeUnit.MILLISECONDS);
  }

  Worker schedule(boolean async, Runnable task);
}
