/*
 * Immutable wrapper that holds one value, set through the package-private constructor and read
 * with getValue.
 */
package com.prisarel.antibot;

public class ValueHolder<T> {

    private final T value;

    public T getValue() {
        return value;
    }

    ValueHolder(T value) {
        this.value = value;
    }

}
