/*
 * Lifecycle contract for components: start begins their work, stop ends it.
 */
package com.prisarel.antibot;

public interface Lifecycle {
    void start();
    void stop();
}
