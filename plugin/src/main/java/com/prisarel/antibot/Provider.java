package com.prisarel.antibot;

/**
 * Provides an instance of a given type.
 *
 * @param <T> the type of value to provide
 */
@FunctionalInterface
public interface Provider<T> {

    /**
     * Returns an instance of type T.
     *
     * @return the provided instance
     */
    T call();

}
