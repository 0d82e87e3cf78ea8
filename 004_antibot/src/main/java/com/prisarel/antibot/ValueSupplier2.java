/*
 * A no-argument function type that returns one value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier2<T> {
    T call();
}
