/*
 * Declares a task-scheduling contract whose submit, schedule and fixed-rate methods each return a
 * Scheduler handle; the overloads without a TimeUnit default to milliseconds and forward to the
 * versions that take one, while awaiting termination and listing tasks go through the
 * PendingRequestTracker returned by getExecutor.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    Scheduler submit(Runnable runnable);

    default Scheduler schedule(Runnable r, long delay) {
        return schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    Scheduler schedule(Runnable r, long delay, TimeUnit unit);

    Scheduler schedule(Consumer<Scheduler> consumer, long delay, TimeUnit unit);

    /**
     * Arguments run period first, then delay, and are passed on unchanged.
     */
    default Scheduler scheduleAtFixedRate(Consumer<Scheduler> task, long period, long delay) {
        return scheduleAtFixedRate(task, period, delay, TimeUnit.MILLISECONDS);
    }

    default Scheduler scheduleAtFixedRate(Runnable r, long period, long delay) {
        return scheduleAtFixedRate(r, period, delay, TimeUnit.MILLISECONDS);
    }

    void shutdown();

    Scheduler scheduleAtFixedRate(Consumer<Scheduler> task, long period, long delay, TimeUnit unit);

    Scheduler scheduleAtFixedRate(Runnable r, long period, long delay, TimeUnit unit);

    /**
     * Both this method and getTasks rely on getExecutor returning a non-null tracker.
     */
    default boolean awaitTermination(int timeout, TimeUnit unit) throws InterruptedException {
        return getExecutor().awaitAll(timeout, unit);
    }

    default Collection<Scheduler> getTasks() {
        return getExecutor().snapshot();
    }

    Scheduler submit(Consumer<Scheduler> consumer);

    default Scheduler schedule(Consumer<Scheduler> consumer, long delay) {
        return schedule(consumer, delay, TimeUnit.MILLISECONDS);
    }

    PendingRequestTracker getExecutor();
}
