/*
 * Functional interface for a no-argument call that returns a value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier<T> {
    T call();
}
