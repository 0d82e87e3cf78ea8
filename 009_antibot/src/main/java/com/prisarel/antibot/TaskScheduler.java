package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the loader, since the pool is initialized in place.
 */
@RequiredArgsConstructor
public class TaskScheduler implements TaskScheduler2 {

    private final VelocityLoader loader;
    /**
     * One tracker is shared by every task this scheduler creates. getPool exposes this same
     * instance.
     */
    private final PendingTracker pool = new PendingTracker();

    @Override
    public ScheduledLoaderTask run(boolean async, Runnable runnable) {
        // Each task is registered with the shared pool, then scheduled through the Velocity
        // loader.
        return new ScheduledLoaderTask(this.pool, runnable).schedule2(this.loader);
    }

    @Override
    public ScheduledLoaderTask run(boolean async, Consumer<TaskHandle> consumer) {
        return new ScheduledLoaderTask(this.pool, consumer).schedule2(this.loader);
    }

    @Override
    public ScheduledLoaderTask runLater(boolean async, Consumer<TaskHandle> consumer, long delay, TimeUnit timeUnit) {
        return new ScheduledLoaderTask(this.pool, consumer).scheduleDelayed(this.loader, delay, timeUnit);
    }

    @Override
    public ScheduledLoaderTask runTimer(boolean async, Runnable runnable, long delay, long period, TimeUnit timeUnit) {
        return new ScheduledLoaderTask(this.pool, runnable).scheduleRepeating(this.loader, delay, period, timeUnit);
    }

    @Override
    public ScheduledLoaderTask runLater(boolean async, Runnable runnable, long delay, TimeUnit timeUnit) {
        return new ScheduledLoaderTask(this.pool, runnable).scheduleDelayed(this.loader, delay, timeUnit);
    }

    @Override
    public ScheduledLoaderTask runTimer(boolean async, Consumer<TaskHandle> consumer, long delay, long period, TimeUnit timeUnit) {
        return new ScheduledLoaderTask(this.pool, consumer).scheduleRepeating(this.loader, delay, period, timeUnit);
    }

    @Override
    public PendingTracker getPool() {
        return this.pool;
    }

    @Override
    public void cancelAll() {
        // Resets every handle returned by getTasks. The scheduler itself stays usable afterwards.
        this.getTasks().forEach(TaskHandle::reset);
    }
}
