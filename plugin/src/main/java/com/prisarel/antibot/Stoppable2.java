/*
 * Defines a component exposing a single stop hook that takes no arguments.
 */
package com.prisarel.antibot;

public interface Stoppable2 {

    void stop();
}
