/*
 * A no-argument functional interface whose call() produces a value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier7<T> {
    T call();
}
