/*
 * Declares a single flush callback that takes no argument and returns nothing.
 */
package com.prisarel.antibot;

public interface Flushable {

    void flush();

}
