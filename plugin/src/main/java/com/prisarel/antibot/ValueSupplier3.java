/*
 * Functional interface whose single method takes nothing and returns a T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier3<T> {
    T call();
}
