/*
 * A functional interface that returns a value from call with no arguments and declares no checked
 * exceptions.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier2<T> {

    T call();

}
