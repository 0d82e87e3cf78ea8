package com.prisarel.antibot;

/**
 * Implementations report completion, cancellation and priority through these methods and expose
 * the Runnable they execute, on top of Supplier2.
 */
public interface ScheduledTask3 extends Supplier2 {

    /**
     * Returns whether the task has finished execution.
     *
     * @return {@code true} if the task is finished, otherwise {@code false}
     */
    boolean isDone();

    /**
     * Returns whether this task has been cancelled.
     *
     * @return {@code true} if the task has been cancelled, otherwise {@code false}
     */
    boolean isCancelled();

    /**
     * Returns the priority value of the task.
     *
     * @return the priority level.
     */
    int getPriority();

    /**
     * Returns the internal {@link Runnable} executed when the task is run.
     *
     * @return this task's {@link Runnable}
     */
    public Runnable getRunnable();

    /**
     * Cancels this task.
     */
    void cancel();

}
