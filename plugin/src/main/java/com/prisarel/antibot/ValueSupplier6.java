/*
 * Functional interface for a call that takes no arguments and returns a value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier6<T> {
    T call();
}
