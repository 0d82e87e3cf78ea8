/*
 * Schedules one-shot, fixed-rate and immediate tasks that take either a Runnable or a Consumer
 * receiving its own ScheduledTask3 handle. The Millis defaults only fix the unit to milliseconds
 * and forward to the TimeUnit methods. Task listing and termination waits go through the
 * PendingCheckTracker returned by getExecutor.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler2 {


    /**
     * The consumer receives the task's own handle, so it can, for example, cancel itself from
     * inside its body.
     */
    ScheduledTask3 scheduleOnce(Consumer<ScheduledTask3> consumer, long delay, TimeUnit timeUnit);

    void shutdown();

    /**
     * Consumer form of repeating scheduling; initialDelay and period both use the given timeUnit.
     */
    ScheduledTask3 scheduleAtRate(Consumer<ScheduledTask3> consumer, long initialDelay, long period, TimeUnit timeUnit);

    default Collection<ScheduledTask3> getTasks() {
        // Returns the tracker's snapshot of tasks rather than a live view of the scheduler.
        return getExecutor().snapshot();
    }

    /**
     * Runnable forms suit tasks that never need their own handle; these two defaults fix the unit
     * to milliseconds.
     */
    default ScheduledTask3 scheduleRunnableAtRateMillis(Runnable runnable, long initialDelay, long period) {
        return scheduleRunnableAtRate(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    default ScheduledTask3 scheduleAtRateMillis(Consumer<ScheduledTask3> consumer, long initialDelay, long period) {
        return scheduleAtRate(consumer, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    ScheduledTask3 submit(Runnable runnable);

    default ScheduledTask3 scheduleRunnableOnceMillis(Runnable runnable, long delay) {
        return scheduleRunnableOnce(runnable, delay, TimeUnit.MILLISECONDS);
    }

    ScheduledTask3 scheduleRunnableAtRate(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit);

    ScheduledTask3 scheduleRunnableOnce(Runnable runnable, long delay, TimeUnit timeUnit);

    default ScheduledTask3 scheduleOnceMillis(Consumer<ScheduledTask3> consumer, long delay) {
        return scheduleOnce(consumer, delay, TimeUnit.MILLISECONDS);
    }

    default boolean awaitTermination(int i, TimeUnit timeUnit) throws InterruptedException {
        // Delegates the wait to the tracker; the returned flag is whatever
        // PendingCheckTracker.await reports, with i read as a count of timeUnit.
        return getExecutor().await(i, timeUnit);
    }

    PendingCheckTracker getExecutor();

    ScheduledTask3 submitConsumer(Consumer<ScheduledTask3> consumer);
}
