/*
 * Supplies a Marker9 result, with an optional completion callback that defaults to doing nothing.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider {
    Marker9 result();

    default void notifyDone() {
    }
}
