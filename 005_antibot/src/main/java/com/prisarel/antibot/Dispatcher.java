/*
 * Callback contract that receives one session, passed as a plain Object.
 */
package com.prisarel.antibot;

public interface Dispatcher {
    void accept(Object session);
}
