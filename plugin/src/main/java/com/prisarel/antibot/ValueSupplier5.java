/*
 * Functional interface whose call takes no argument, returns T and declares no checked exception.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier5<T> {
    T call();
}
