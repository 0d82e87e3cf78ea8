/*
 * Interface extending ValueProvider with a runnable action plus readiness, reset and activity
 * checks.
 */
package com.prisarel.antibot;

public interface ActionSource extends ValueProvider {

    Runnable getAction();

    boolean isReady();

    void reset();

    boolean isActive();
}
