/*
 * Declares how to schedule Runnable or Consumer<Task> work, each call returning a Task, with a
 * boolean flag passed through unchanged. Overloads without a TimeUnit treat delay and repeat as
 * milliseconds and delegate to the abstract forms that take a unit. Consumer variants receive a
 * Task argument when they run.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface SchedulerApi {
    void cancelAll();

    Task schedule(boolean main, Runnable runnable);

    default Task schedule(boolean main, Runnable runnable, long delay) {
        // A delay of 500 reaches the unit overload as 500 TimeUnit.MILLISECONDS.
        return this.schedule(main, runnable, delay, TimeUnit.MILLISECONDS);
    }

    Task schedule(boolean main, Consumer<Task> task);

    default Task schedule(boolean main, Consumer<Task> task, long delay) {
        return this.schedule(main, task, delay, TimeUnit.MILLISECONDS);
    }

    Task schedule(boolean main, Consumer<Task> task, long delay, TimeUnit unit);

    default Task schedule(boolean main, Runnable runnable, long delay, long repeat) {
        return this.schedule(main, runnable, delay, repeat, TimeUnit.MILLISECONDS);
    }

    Task schedule(boolean main, Runnable runnable, long delay, long repeat, TimeUnit unit);

    /**
     * The flag is named sync here but is forwarded in the same position as main.
     */
    default Task schedule(boolean sync, Consumer<Task> task, long delay, long repeat) {
        return this.schedule(sync, task, delay, repeat, TimeUnit.MILLISECONDS);
    }

    Task schedule(boolean main, Runnable runnable, long delay, TimeUnit unit);

    Task schedule(boolean main, Consumer<Task> task, long delay, long repeat, TimeUnit unit);
}
