/*
 * Supplies a value of type T on each call and takes no arguments, so it can be the target of a
 * lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier<T> {

    T call();
}
