/*
 * Exposes a task with a priority, a pending flag and an acknowledge call, and extends Supplier2.
 */
package com.prisarel.antibot;

public interface ScheduledTasks extends Supplier2 {

    Runnable getTask();

    int getPriority();

    void acknowledge();

    boolean isPending();
}
