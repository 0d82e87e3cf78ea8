package com.prisarel.antibot;

/**
 * A TaskHandle that also exposes its Runnable, priority, and running, done and cancel state.
 */
public interface ScheduledTask4 extends TaskHandle {
    Runnable getTask();

    int getPriority();

    boolean isRunning();

    boolean isDone();

    void cancel();
}
