/*
 * A functional interface that yields a Marker9, with an empty default completion hook.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier7 {
    Marker9 result();

    default void onDone() {
    }
}
