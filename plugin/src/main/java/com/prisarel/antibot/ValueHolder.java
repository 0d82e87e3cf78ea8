/*
 * Holds one value fixed at construction; the package-private constructor limits subclasses to this
 * package.
 */
package com.prisarel.antibot;

public class ValueHolder<T> {

    final T value;

    public T getValue() {
        return value;
    }

    ValueHolder(T value) {
        this.value = value;
    }
}
