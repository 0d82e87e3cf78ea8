/*
 * A task contract built on Supplier2, exposing its state, work and execution.
 */
package com.prisarel.antibot;

public interface ControlledTask extends Supplier2 {

    boolean isRunning();

    Runnable getTask();

    int getPriority();

    void execute();

    boolean isEnabled();

}
