/*
 * Declares a pair of begin and end hooks for implementors.
 */
package com.prisarel.antibot;

public interface TaskLifecycle {

    void begin();

    void end();
}
