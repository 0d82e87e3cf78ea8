package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    /**
     * Cancels all running or scheduled tasks.
     */
    void cancelAll();

    /**
     * Schedules a repeating task to be executed after a given delay, and then repeatedly at fixed intervals.
     *
     * @param task a {@link Consumer} that represents the repeating task to be executed
     * @param delay the delay before the first execution of the task
     * @param period the time interval between successive executions of the task
     * @param unit the time unit of the delay and period parameters
     * @return a {@link Resettable} representing the task
     */
    Resettable scheduleRepeating(Consumer<Resettable> task, long delay, long period, TimeUnit unit);

    /**
     * Schedules a task to be executed after a given delay.
     *
     * @param task a {@link Consumer} that represents the delayed task to be executed
     * @param delay the delay before the task is executed
     * @param unit the time unit of the delay parameter
     * @return a {@link Resettable} representing the task
     */
    Resettable scheduleDelayed(Consumer<Resettable> task, long delay, TimeUnit unit);

    /**
     * Schedules a delayed task with a delay in milliseconds.
     *
     * @param delay  The delay in milliseconds before the task is executed.
     * @param task   A consumer that takes a {@link Resettable} object as an argument
     *               and executes the desired code.
     * @return A {@link Resettable} object that represents the scheduled task.
     */
    default Resettable scheduleDelayedMs(Consumer<Resettable> task, long delay) {
        return scheduleDelayed(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules a delayed task with a delay in milliseconds.
     *
     * @param delay  The delay in milliseconds before the task is executed.
     * @param task   The task to be executed after the specified delay.
     * @return A {@link Resettable} object that represents the scheduled task.
     */
    default Resettable scheduleDelayedMs(Runnable task, long delay) {
        return scheduleDelayed(task, delay, TimeUnit.MILLISECONDS);
    }

    PendingTaskTracker getExecutor();

    /**
     * Submits a task to be executed.
     *
     * @param task a {@link Consumer} that represents the task to be executed
     * @return a {@link Resettable} representing the task
     */
    Resettable submit(Consumer<Resettable> task);

    /**
     * Schedules a repeating task to be executed at a specified interval.
     *
     * @param task the task to execute
     * @param delay delay until the first execution in milliseconds
     * @param period period between executions in milliseconds
     * @return a {@link Resettable} representing the task
     */
    default Resettable scheduleRepeatingMs(Runnable task, long delay, long period) {
        return scheduleRepeating(task, delay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Submits a new task to the executor.
     *
     * @param task the Runnable of the task to be submitted
     * @return a Resettable wrapper for the task
     */
    Resettable submit(Runnable task);

    /**
     * Schedules a delayed task to be executed once after a given delay.
     *
     * @param task the Runnable of the delayed task
     * @param delay the delay to wait before executing the task
     * @param unit the time unit of the delay
     * @return a {@link Resettable} representing the task
     */
    Resettable scheduleDelayed(Runnable task, long delay, TimeUnit unit);

    /**
     * Waits for all tasks to be executed within a specified time frame.
     *
     * @param timeout the maximum time to wait for tasks to be executed
     * @param unit the time unit of the timeout parameter
     * @return the result of the executor's wait
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    default boolean awaitTermination(int timeout, TimeUnit unit) throws InterruptedException {
        return getExecutor().awaitAll(timeout, unit);
    }

    /**
     * Schedules a repeating task to be executed at a specified interval after an initial delay.
     *
     * @param task the task to be executed
     * @param delay the initial delay before the task is executed for the first time
     * @param period the interval between subsequent executions of the task
     * @param unit the time unit of the delay and period parameters
     * @return a {@link Resettable} representing the task
     */
    Resettable scheduleRepeating(Runnable task, long delay, long period, TimeUnit unit);

    /**
     * Returns the tasks tracked by the executor.
     *
     * @return the tasks tracked by the executor
     */
    default Collection<Resettable> getTasks() {
        return getExecutor().snapshot();
    }

    /**
     * Schedules a repeating task with delays in milliseconds.
     *
     * @param task The task to be executed.
     * @param delay The delay in milliseconds before the task is first executed.
     * @param period The delay in milliseconds between successive executions of the task.
     * @return A {@link Resettable} object representing the scheduled task.
     */
    default Resettable scheduleRepeatingMs(Consumer<Resettable> task, long delay, long period) {
        return scheduleRepeating(task, delay, period, TimeUnit.MILLISECONDS);
    }
}
