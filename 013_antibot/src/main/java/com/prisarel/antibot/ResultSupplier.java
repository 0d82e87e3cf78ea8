/*
 * Functional interface for a no-argument call that returns a T and declares no checked exceptions.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier<T> {

    T call();

}
