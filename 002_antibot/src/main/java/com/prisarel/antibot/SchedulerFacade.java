/*
 * Adapts the task scheduler interface to the Velocity loader. Every submit or schedule method
 * wraps the callback in a LoaderTask bound to one shared PendingCheckTracker, hands it to the
 * loader with an immediate, delayed or repeating schedule call, and returns that result.
 * getExecutor exposes the same tracker, and shutdown cancels each task that getTasks returns.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SchedulerFacade implements TaskScheduler2 {

    /**
     * Created once per facade and passed to every LoaderTask this facade creates.
     */
    private final PendingCheckTracker scheduler = new PendingCheckTracker();
    private final VelocityLoader loader;

    @Override
    public LoaderTask submit(Consumer<ScheduledTask> consumer) {
        return new LoaderTask(scheduler, consumer).schedule(loader);
    }

    @Override
    public LoaderTask submit(Runnable runnable) {
        return new LoaderTask(scheduler, runnable).schedule(loader);
    }

    @Override
    public void shutdown() {
        getTasks().forEach(ScheduledTask::cancel);
    }

    @Override
    public LoaderTask submit(Runnable runnable, long delay, long repeat, TimeUnit timeUnit) {
        return new LoaderTask(scheduler, runnable).scheduleRepeating(loader, delay, repeat, timeUnit);
    }

    @Override
    public LoaderTask scheduleRunnableOnce(Runnable handler, long duration, TimeUnit timeUnit) {
        return new LoaderTask(scheduler, handler).scheduleDelayed(loader, duration, timeUnit);
    }

    @Override
    public LoaderTask scheduleOnce(Consumer<ScheduledTask> scheduledTaskConsumer, long duration, TimeUnit timeUnit) {
        return new LoaderTask(scheduler, scheduledTaskConsumer).scheduleDelayed(loader, duration, timeUnit);
    }

    @Override
    public LoaderTask scheduleAtRate(Consumer<ScheduledTask> command, long startAt, long every, TimeUnit timeUnit) {
        return new LoaderTask(scheduler, command).scheduleRepeating(loader, startAt, every, timeUnit);
    }

    @Override
    public PendingCheckTracker getExecutor() {
        return scheduler;
    }
}
