/*
 * Declares task scheduling overloads that take either a Runnable or a Consumer of the task handle.
 * Each overload runs immediately, after a delay, or repeatedly, returns a ScheduledTask2, and
 * takes a secondLevel flag as its first argument. The two millisecond defaults cast this to
 * TaskScheduler5, so implementors must also be that type.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler2 {
    ScheduledTask2 schedule(boolean secondLevel,
                            Consumer<ScheduledTask2> action, long value, long period, TimeUnit unit);

    ScheduledTask2 schedule(boolean secondLevel,
                            Consumer<ScheduledTask2> action, long value, TimeUnit unit);

    ScheduledTask2 schedule(boolean secondLevel,
                            Consumer<ScheduledTask2> action);

    /**
     * Delegates to runDelayed with delayMs in TimeUnit.MILLISECONDS, passing secondLevel and the
     * task through unchanged.
     */
    default ScheduledTask2 schedule(boolean secondLevel, Runnable task, long delayMs) {
        return ((TaskScheduler5)this).runDelayed(secondLevel, task, delayMs, TimeUnit.MILLISECONDS);
    }

    ScheduledTask2 schedule(boolean secondLevel, Runnable task, long delay, TimeUnit unit);

    /**
     * Delegates to runRepeating, with both delayMs and intervalMs read as milliseconds.
     */
    default ScheduledTask2 schedule(boolean secondLevel, Runnable task, long delayMs, long intervalMs) {
        return ((TaskScheduler5)this).runRepeating(secondLevel, task, delayMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    ScheduledTask2 schedule(boolean secondLevel, Runnable task);

    ScheduledTask2 schedule(boolean secondLevel, Runnable task, long delay, long interval, TimeUnit unit);
}
