/*
 * Defines a component with start and stop hooks, neither taking arguments.
 */
package com.prisarel.antibot;

public interface Lifecycle6 {
    void start();
    void stop();
}
