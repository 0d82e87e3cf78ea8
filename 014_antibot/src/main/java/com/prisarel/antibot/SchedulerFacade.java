/*
 * Implements WorkerPool on top of the loader. Each submit or schedule call wraps the Runnable or
 * Consumer in a new ProgressTask bound to the single shared TaskListener, then hands it to the
 * loader with the requested delay or repeat period. Consumer variants receive a WorkerStatus when
 * they run. Shutdown disconnects each status that getTasks returns.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SchedulerFacade implements WorkerPool {

    /**
     * One listener is created per facade and shared by every task it schedules.
     */
    private final TaskListener scheduler = new TaskListener();
    private final VelocityLoader loader;

    @Override
    public TaskListener getExecutor() {
        return scheduler;
    }

    @Override
    public ProgressTask scheduleConsumer(Consumer<WorkerStatus> function, long delay, TimeUnit timeUnit) {
            return new ProgressTask(scheduler, function).scheduleDelayed(loader, delay, timeUnit);
    }

    @Override
    public ProgressTask scheduleDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
            return new ProgressTask(scheduler, runnable).scheduleDelayed(loader, delay, timeUnit);
    }

    @Override
    public ProgressTask scheduleRepeating(Runnable runnable, long initialDelay, long repeatDelay, TimeUnit timeUnit) {
            return new ProgressTask(scheduler, runnable).scheduleRepeating(loader, initialDelay, repeatDelay, timeUnit);
    }

    @Override
    public ProgressTask submit(Runnable runnable) {
            return new ProgressTask(scheduler, runnable).schedule(loader);
    }

    @Override
    public ProgressTask scheduleConsumerRepeating(Consumer<WorkerStatus> consumer, long initialDelay, long repeatDelay, TimeUnit timeUnit) {
            return new ProgressTask(scheduler, consumer).scheduleRepeating(loader, initialDelay, repeatDelay, timeUnit);
    }

    @Override
    public ProgressTask submitConsumer(Consumer<WorkerStatus> consumer) {
            return new ProgressTask(scheduler, consumer).schedule(loader);
    }

    @Override
    public void shutdown() {
        // Only statuses that getTasks returns at the moment of the call are disconnected.
        getTasks().forEach(WorkerStatus::disconnect);
    }
}
