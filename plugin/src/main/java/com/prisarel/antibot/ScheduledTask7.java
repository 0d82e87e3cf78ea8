/*
 * Describes a task: its Runnable, its interval, and whether it repeats and is running.
 */
package com.prisarel.antibot;

public interface ScheduledTask7 extends Supplier2 {
    Runnable getTask();

    int getInterval();

    boolean isRepeating();

    boolean isRunning();
}
