package com.prisarel.antibot;

public class ValueHolder<T> {
    private final T value;

    ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
