/*
 * Callback type: implementers put the work in perform, which takes and returns nothing.
 */
package com.prisarel.antibot;

public interface Action {
    void perform();
}
