/*
 * Adds command dispatch to the logging contract it inherits from Logger2.
 */
package com.prisarel.antibot;

public interface CommandDispatcher extends Logger2 {

    void dispatch(String command);
}
