/*
 * Runs work on the Velocity platform. Each Runnable or Consumer<Resettable> is wrapped in a new
 * ScheduledLoaderTask built with the shared PendingTaskTracker, then handed to the loader to run
 * now, after a delay, or repeatedly. Every task built here gets the same tracker, and cancelAll
 * resets each task that getTasks reports.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityScheduler implements TaskScheduler {
    /**
     * Created once per scheduler and passed to every task built here, so getExecutor returns the
     * instance those tasks were given.
     */
    private final PendingTaskTracker executor = new PendingTaskTracker();
    private final VelocityLoader loader;

    @Override
    public PendingTaskTracker getExecutor() {
        return this.executor;
    }

    @Override
    public ScheduledLoaderTask scheduleDelayed(Runnable runnable, long timeout, TimeUnit unit) {
        // A fresh task object is built on each call and returned, so the caller can keep it;
        // timeout is read in unit.
        return new ScheduledLoaderTask(this.executor, runnable).scheduleDelayed(this.loader, timeout, unit);
    }

    @Override
    public ScheduledLoaderTask scheduleDelayed(Consumer<Resettable> task, long timeout, TimeUnit unit) {
        return new ScheduledLoaderTask(this.executor, task).scheduleDelayed(this.loader, timeout, unit);
    }

    @Override
    public ScheduledLoaderTask submit(Runnable runnable) {
        return new ScheduledLoaderTask(this.executor, runnable).scheduleNow(this.loader);
    }

    @Override
    public ScheduledLoaderTask submit(Consumer<Resettable> task) {
        return new ScheduledLoaderTask(this.executor, task).scheduleNow(this.loader);
    }

    @Override
    public ScheduledLoaderTask scheduleRepeating(Runnable runnable, long delay, long interval, TimeUnit unit) {
        // Both delay and interval are passed on in the same unit.
        return new ScheduledLoaderTask(this.executor, runnable).scheduleRepeating(this.loader, delay, interval, unit);
    }

    @Override
    public ScheduledLoaderTask scheduleRepeating(Consumer<Resettable> task, long delay, long interval, TimeUnit unit) {
        return new ScheduledLoaderTask(this.executor, task).scheduleRepeating(this.loader, delay, interval, unit);
    }

    @Override
    public void cancelAll() {
        // Resettable::reset is applied to each task getTasks yields at the moment of the call.
        this.getTasks().forEach(Resettable::reset);
    }
}
