/*
 * A callback whose single action defaults to doing nothing.
 */
package com.prisarel.antibot;

public interface Callback7 {
    /**
     * Implementers override only when they need behaviour; callers may always invoke it.
     */
    default void call() {
    }
}
