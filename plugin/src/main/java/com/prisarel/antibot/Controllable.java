/*
 * Contract for a component that can be reloaded and shut down.
 */
package com.prisarel.antibot;

public interface Controllable {

    void reload();

    void shutdown();
}
