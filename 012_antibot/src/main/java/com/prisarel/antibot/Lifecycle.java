/*
 * Declares start and stop methods that implementing components provide.
 */
package com.prisarel.antibot;

public interface Lifecycle {

    void start();

    void stop();
}
