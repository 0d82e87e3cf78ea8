/*
 * Two-call contract for components that can be switched on and off.
 */
package com.prisarel.antibot;

public interface Lifecycle {

    void enable();

    void disable();
}
