/*
 * Adapts the scheduling interface to a Velocity loader. Each schedule method wraps its Runnable or
 * session consumer in a new ScheduledLoaderTask bound to one shared ListenerRegistry. The task is
 * then handed to the loader for immediate, delayed or repeating runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a constructor that takes only the loader, because registry already has an
 * initializer.
 */
@RequiredArgsConstructor
public class TaskScheduler implements TaskScheduler2 {
    private final VelocityLoader loader;
    /**
     * Every task this scheduler creates shares this registry, and getExecutor returns the same
     * instance.
     */
    private final ListenerRegistry registry = new ListenerRegistry();

    @Override
    public void shutdown() {
        // Calls start on each session that getSessions returns.
        getSessions().forEach(GuardedSession::start);
    }

    @Override
    public ScheduledLoaderTask scheduleRepeating(boolean async, Consumer<GuardedSession> consumer, long delay, long period, TimeUnit unit) {
        // The first run waits delay and later runs follow every period, both measured in unit.
        return new ScheduledLoaderTask(registry, consumer).scheduleRepeating(loader, delay, period, unit);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean async, Consumer<GuardedSession> consumer) {
        return new ScheduledLoaderTask(registry, consumer).schedule2(loader);
    }

    @Override
    public ListenerRegistry getExecutor() {
        return registry;
    }

    @Override
    public ScheduledLoaderTask scheduleDelayed(boolean async, Consumer<GuardedSession> consumer, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(registry, consumer).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean async, Runnable runnable) {
        return new ScheduledLoaderTask(registry, runnable).schedule2(loader);
    }

    @Override
    public ScheduledLoaderTask scheduleDelayed(boolean async, Runnable runnable, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(registry, runnable).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledLoaderTask scheduleRepeating(boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
        return new ScheduledLoaderTask(registry, runnable).scheduleRepeating(loader, delay, period, unit);
    }
}
