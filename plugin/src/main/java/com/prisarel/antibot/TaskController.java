/*
 * Reports whether a task is running or pending and exposes it as a Runnable.
 */
package com.prisarel.antibot;

public interface TaskController extends Supplier2 {

    boolean isRunning();

    Runnable getTask();

    boolean isPending();
}
