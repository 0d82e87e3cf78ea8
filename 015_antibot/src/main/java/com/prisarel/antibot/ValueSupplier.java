package com.prisarel.antibot;

@FunctionalInterface
public interface ValueSupplier<T> {

    /**
     * Produces the value this supplier wraps.
     *
     * @return the supplied value
     */
    T call();
}
