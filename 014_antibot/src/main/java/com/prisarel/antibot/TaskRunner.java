/*
 * Maps the TaskScheduler interface onto TaskBuilder by creating a new TaskBuilder for each call.
 * Each builder gets the fixed async choice, a shared ListenerRegistry, and either a Runnable or a
 * Consumer of ConnectionSession. Each submit or schedule method then starts that builder
 * immediately, after a delay, or repeatedly against the same BukkitLoader, and returns the
 * resulting ConnectionSession. shutdown cancels through TaskBuilder's static cancelAll rather than
 * tracking sessions here.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only loader and useAsync in that order, because taskHelper
 * is initialized inline.
 */
@RequiredArgsConstructor
public class TaskRunner implements TaskScheduler {

    private final BukkitLoader loader;
    /**
     * getExecutor returns this same instance, so every task built here and any caller of
     * getExecutor share one registry.
     */
    private final ListenerRegistry taskHelper = new ListenerRegistry();
    private final boolean useAsync;

    @Override
    public ConnectionSession submitConsumer(Consumer<ConnectionSession> consumer) {
        return new TaskBuilder(this.useAsync, this.taskHelper, consumer).start(this.loader);
    }

    @Override
    public void shutdown() {
        TaskBuilder.cancelAll(this.loader);
    }

    @Override
    public ConnectionSession scheduleConsumer(Consumer<ConnectionSession> consumer, long delay, TimeUnit unit) {
        return new TaskBuilder(this.useAsync, this.taskHelper, consumer).startDelayed(this.loader, delay, unit);
    }

    @Override
    public ConnectionSession scheduleConsumerRepeating(Consumer<ConnectionSession> consumer, long initialDelay, long period, TimeUnit unit) {
        return new TaskBuilder(this.useAsync, this.taskHelper, consumer).startRepeating(this.loader, initialDelay, period, unit);
    }

    @Override
    public ConnectionSession scheduleDelayed(Runnable runnable, long delay, TimeUnit unit) {
        return new TaskBuilder(this.useAsync, this.taskHelper, runnable).startDelayed(this.loader, delay, unit);
    }

    @Override
    public ConnectionSession submit(Runnable runnable) {
        return new TaskBuilder(this.useAsync, this.taskHelper, runnable).start(this.loader);
    }

    @Override
    public ListenerRegistry getExecutor() {
        return this.taskHelper;
    }

    @Override
    public ConnectionSession scheduleRepeating(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return new TaskBuilder(this.useAsync, this.taskHelper, runnable).startRepeating(this.loader, initialDelay, period, unit);
    }
}
