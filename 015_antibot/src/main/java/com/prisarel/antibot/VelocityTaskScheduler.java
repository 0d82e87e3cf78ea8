/*
 * Implements TaskScheduler for Velocity by wrapping each task, Runnable or Consumer<BotCheck>, in
 * a ScheduledLoaderTask bound to one shared TaskLifecycleListener and scheduling it through the
 * VelocityLoader to run once, after a delay, or repeatedly.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityTaskScheduler implements TaskScheduler {

    /**
     * One listener for every task of this scheduler; each ScheduledLoaderTask receives it, and
     * getExecutor exposes it.
     */
    private final TaskLifecycleListener state = new TaskLifecycleListener();
    /**
     * Lombok makes this the only constructor argument.
     */
    private final VelocityLoader loader;

    @Override
    public ScheduledLoaderTask runTaskSelf(Consumer<BotCheck> task) {
        return new ScheduledLoaderTask(state, task).schedule(loader);
    }

    @Override
    public ScheduledLoaderTask runDelayed(Runnable task, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(state, task).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledLoaderTask runTaskSelfTimer(Consumer<BotCheck> task, long delay, long time, TimeUnit unit) {
        return new ScheduledLoaderTask(state, task).scheduleRepeating(loader, delay, time, unit);
    }

    @Override
    public ScheduledLoaderTask runTimer(Runnable task, long delay, long time, TimeUnit unit) {
        // The Runnable and Consumer variants build the same repeating task, with delay and time
        // both measured in unit.
        return new ScheduledLoaderTask(state, task).scheduleRepeating(loader, delay, time, unit);
    }

    @Override
    public ScheduledLoaderTask runTaskSelfDelayed(Consumer<BotCheck> task, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(state, task).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledLoaderTask runTask(Runnable task) {
        return new ScheduledLoaderTask(state, task).schedule(loader);
    }

    @Override
    public void shutdown() {
        // Calls reset on each BotCheck returned by the inherited getTasks.
        getTasks().forEach(BotCheck::reset);
    }

    @Override
    public TaskLifecycleListener getExecutor() {
        return state;
    }
}
