/*
 * Functional interface whose single method produces a Marker9 result.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier2 {

    Marker9 result();

    /**
     * No-op by default, so implementers only override it when they need it.
     */
    default void onReset() {}

}
