/*
 * Describes a scheduled job as a Supplier2 that also exposes its runnable, priority and enabled
 * flag.
 */
package com.prisarel.antibot;

public interface ScheduledTask5 extends Supplier2 {

    Runnable getTask();

    int getPriority();

    boolean isEnabled();

}
