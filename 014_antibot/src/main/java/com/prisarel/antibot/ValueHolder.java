package com.prisarel.antibot;

import lombok.Generated;

public class ValueHolder<T> {

    private final T value;

    @Generated
    ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
