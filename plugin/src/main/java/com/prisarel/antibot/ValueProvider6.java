/*
 * Generic functional interface whose call takes no arguments, returns a T and declares no checked
 * exceptions.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueProvider6<T> {
    public T call();
}
