/*
 * An interface with one method, run, that takes no arguments and returns nothing.
 */
package com.prisarel.antibot;

public interface Runnable2 {
    void run();
}
