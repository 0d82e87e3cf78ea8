/*
 * Implements TaskScheduler5 by wrapping each Consumer<Worker> or Runnable in a new ScheduledTask2
 * and starting it on the held BukkitLoader. One-shot calls use runAsync, delayed calls runLater
 * and repeating calls runTimer. The async flag goes to ScheduledTask2 rather than being acted on
 * here, and every call returns a fresh handle.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BukkitTaskFactory implements TaskScheduler5 {

    /**
     * Plugin loader every task is started against; it must be set before any schedule or run call.
     */
    final BukkitLoader loader;

    @Override
    public ScheduledTask2 scheduleOnce(boolean async, Consumer<Worker> task) {
        return new ScheduledTask2(async, task).runAsync(this.loader);
    }

    @Override
    public ScheduledTask2 scheduleDelayed(boolean async, Consumer<Worker> task, long delay, TimeUnit unit) {
        return new ScheduledTask2(async, task).runLater(this.loader, delay, unit);
    }

    @Override
    public ScheduledTask2 scheduleRepeating(boolean async, Consumer<Worker> task, long delay, long period, TimeUnit unit) {
        return new ScheduledTask2(async, task).runTimer(this.loader, delay, period, unit);
    }

    public BukkitTaskFactory(BukkitLoader loader) {
        this.loader = loader;
    }

    @Override
    public ScheduledTask2 runDelayed(boolean async, Runnable task, long delay, TimeUnit unit) {
        return new ScheduledTask2(async, task).runLater(this.loader, delay, unit);
    }

    @Override
    public ScheduledTask2 runOnce(boolean async, Runnable task) {
        return new ScheduledTask2(async, task).runAsync(this.loader);
    }

    @Override
    public ScheduledTask2 runRepeating(boolean async, Runnable task, long delay, long period, TimeUnit unit) {
        return new ScheduledTask2(async, task).runTimer(this.loader, delay, period, unit);
    }
}
