/*
 * A zero-argument result supplier whose call declares no checked exceptions.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultCallable2<T> {
    T call();
}
