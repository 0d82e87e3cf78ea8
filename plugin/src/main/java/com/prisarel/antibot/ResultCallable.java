package com.prisarel.antibot;

/**
 * A general-purpose callable that declares no checked exceptions.
 */
@FunctionalInterface
public interface ResultCallable<T> {

    /**
     * Computes a result.
     *
     * @return The computed result.
     */
    T call();

}
