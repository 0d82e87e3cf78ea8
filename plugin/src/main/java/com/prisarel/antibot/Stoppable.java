/*
 * Offers a stop method that does nothing unless an implementation overrides it.
 */
package com.prisarel.antibot;

public interface Stoppable {

    default void stop() {
    }
}
