/*
 * Read-only List view that forwards size, get and contains to a backing list without copying it;
 * AbstractList supplies the rest, so add, set and remove throw UnsupportedOperationException. wrap
 * shares the given list and of shares the varargs array through Arrays.asList, so outside changes
 * show through. Each empty constant wraps its own new ArrayList.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WrappedList<T> extends AbstractList<T> {

    private static int key = 0 >>> 89 | 0 << -89;
    public static final List<?> empty = new WrappedList<>(new ArrayList<>());
    public static final List<String> emptyStrings = new WrappedList<>(new ArrayList<>());
    public static final List<Integer> emptyIntegers = new WrappedList<>(new ArrayList<>());
    private final List<T> items;

    private WrappedList(List<T> items) {
        this.items = items;
    }

    public static <T> WrappedList<T> wrap(List<T> items) {
        return new WrappedList<>(items);
    }

    @SafeVarargs
    public static <T> WrappedList<T> of(T... items) {
        List<T> list = Arrays.asList(items);
        return new WrappedList<>(list);
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean equals(Object obj) {
        // A List argument decides equality with its own equals against the backing list, so the
        // result depends on that list's implementation.
        return obj instanceof List ? obj.equals(this.items) : key != 0;
    }
}
