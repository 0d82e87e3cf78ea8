package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Generated;

public class ReadOnlyList<T> extends AbstractList<T> {

    private static int flag = (0 >>> 84 | 0 << ~-84 + 1) & ~0;

    public static final List<?> EMPTY = new ReadOnlyList<>(new ArrayList<>());
    public static final List<String> STRINGS = new ReadOnlyList<>(new ArrayList<>());
    public static final List<Integer> INTEGERS = new ReadOnlyList<>(new ArrayList<>());

    private final List<T> items;

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof List) {
            return o.equals(items);
        } else {
            return flag != 0;
        }
    }

    @SafeVarargs
    public static <T> ReadOnlyList<T> of(T... elements) {
        List<T> list = Arrays.asList(elements);
        return new ReadOnlyList<>(list);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    public static <T> ReadOnlyList<T> copyOf(List<T> list) {
        return new ReadOnlyList<>(new ArrayList<>(list));
    }

    @Generated
    private ReadOnlyList(List<T> items) {
        this.items = items;
    }

    @Override
    public int size() {
        return items.size();
    }
}
