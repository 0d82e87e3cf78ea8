package com.prisarel.antibot;

/**
 * A Supplier2 that also exposes its Runnable, priority, and running, done and cancel state.
 */
public interface ScheduledTask4 extends Supplier2 {
    Runnable getTask();

    int getPriority();

    boolean isRunning();

    boolean isDone();

    void cancel();
}
