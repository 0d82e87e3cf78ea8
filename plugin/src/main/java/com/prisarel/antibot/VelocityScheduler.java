/*
 * Implements TaskScheduler5 for Velocity. Each call wraps the Runnable or Consumer<Worker> in a
 * new ScheduledTask6, then schedules it through the stored VelocityLoader to run now, after a
 * delay or repeatedly. The new task is returned to the caller.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class VelocityScheduler implements TaskScheduler5 {

    final VelocityLoader loader;

    public VelocityScheduler(VelocityLoader loader) {
        this.loader = loader;
    }

    @Override
    public ScheduledTask6 runOnce(boolean async, Runnable task) {
        return new ScheduledTask6(task).scheduleNow(loader);
    }

    @Override
    public ScheduledTask6 runDelayed(boolean async, Runnable task, long delay, TimeUnit unit) {
        return new ScheduledTask6(task).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledTask6 runRepeating(boolean async, Runnable task, long period, long interval, TimeUnit unit) {
        // period and interval are passed to scheduleRepeating in the same order they arrive, and
        // unit applies to both.
        return new ScheduledTask6(task).scheduleRepeating(loader, period, interval, unit);
    }

    @Override
    public ScheduledTask6 scheduleOnce(boolean async, Consumer<Worker> handle) {
        return new ScheduledTask6(handle).scheduleNow(loader);
    }

    @Override
    public ScheduledTask6 scheduleDelayed(boolean async, Consumer<Worker> handle, long delay, TimeUnit unit) {
        return new ScheduledTask6(handle).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledTask6 scheduleRepeating(boolean async, Consumer<Worker> handle, long period, long interval, TimeUnit unit) {
        return new ScheduledTask6(handle).scheduleRepeating(loader, period, interval, unit);
    }
}
