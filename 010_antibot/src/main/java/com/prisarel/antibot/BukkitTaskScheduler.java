/*
 * Adapts TaskScheduler to Bukkit by wrapping each Runnable or Consumer in a new DelayedTask. That
 * task carries this scheduler's async flag and shared tracker and is then scheduled on the loader
 * now, after a delay, or repeatedly. Each method returns whatever the DelayedTask scheduling call
 * returns as the Resettable.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BukkitTaskScheduler implements TaskScheduler {
  private final BukkitLoader loader;
  /**
   * One tracker per scheduler instance, handed to every DelayedTask it creates and exposed through
   * getExecutor.
   */
  private final PendingTaskTracker tracker = new PendingTaskTracker();
  private final boolean async;

  @Override
  public Resettable submit(Consumer<Resettable> consumer) {
    return new DelayedTask(async, tracker, consumer).scheduleNow(loader);
  }

  @Override
  public void cancelAll() {
    // Goes through the static DelayedTask.cancelAll with the loader rather than through this
    // scheduler's tracker.
    DelayedTask.cancelAll(loader);
  }

  @Override
  public Resettable submit(Runnable runnable) {
    return new DelayedTask(async, tracker, runnable).scheduleNow(loader);
  }

  @Override
  public Resettable scheduleDelayed(Runnable runnable, long delay, TimeUnit unit) {
    return new DelayedTask(async, tracker, runnable).scheduleLater(loader, delay, unit);
  }

  @Override
  public PendingTaskTracker getExecutor() {
    return tracker;
  }

  @Override
  public Resettable scheduleDelayed(Consumer<Resettable> consumer, long delay, TimeUnit unit) {
    return new DelayedTask(async, tracker, consumer).scheduleLater(loader, delay, unit);
  }

  @Override
  public Resettable scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit unit) {
    return new DelayedTask(async, tracker, runnable).scheduleRepeating(loader, delay, period, unit);
  }

  @Override
  public Resettable scheduleRepeating(Consumer<Resettable> consumer, long delay, long period, TimeUnit unit) {
    return new DelayedTask(async, tracker, consumer).scheduleRepeating(loader, delay, period, unit);
  }
}
