/*
 * A callback with no arguments that returns one value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultCallable<T> {
    T call();
}
