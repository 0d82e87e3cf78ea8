/*
 * A read-only List that forwards reads to a list it holds without copying it, so later changes to
 * that list show through. Mutators come from AbstractList, which throws
 * UnsupportedOperationException. ofArray builds on Arrays.asList, so the result is backed by the
 * given array.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValueType<T> extends AbstractList<T> {

    public static final List<?> emptyList;
    public static final List<String> emptyStrings;
    public static final List<Integer> emptyIntegers;
    /**
     * Shifting zero either way gives zero, so this starts as 0.
     */
    private static int sentinel = 0 >>> 126 | 0 << -126;
    private final List<T> list;

    static {
        // Each constant wraps its own ArrayList whose reference is not kept, so nothing can add to
        // it and it stays empty.
        emptyList = wrap(new ArrayList<>());
        emptyStrings = wrap(new ArrayList<>());
        emptyIntegers = wrap(new ArrayList<>());
    }

    @SafeVarargs
    public static <T> ValueType<T> ofArray(T... array) {
        List<T> list = Arrays.asList(array);
        return wrap(list);
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean contains(Object obj) {
        return list.contains(obj);
    }

    @Override
    public boolean equals(Object object) {
        // A List argument decides equality against the held list; anything else yields sentinel !=
        // 0, false while sentinel is 0.
        return object instanceof List ? object.equals(this.list) : sentinel != 0;
    }

    public static <T> ValueType<T> wrap(List<T> object) {
        return new ValueType<>(object);
    }

    private ValueType(List<T> list) {
        this.list = list;
    }
}
