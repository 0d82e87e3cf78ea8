/*
 * A provider that can report whether it is blocked, reset itself and describe itself.
 */
package com.prisarel.antibot;

public interface ClientSession extends Provider {

    boolean isBlocked();

    void reset();

    String describe();
}
