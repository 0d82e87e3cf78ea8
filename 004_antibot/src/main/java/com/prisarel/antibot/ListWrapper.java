package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Generated;

public class ListWrapper<T> extends AbstractList<T> {

    private static int neverSet;
    public static final List<?> emptyList;
    public static final List<Integer> emptyIntegers;
    public static final List<String> emptyStrings;

    static {
        neverSet = (0 >>> 196 | 0 << ~196 + 1) & ~0;
        emptyList = new ListWrapper<>(new ArrayList<>());
        emptyStrings = new ListWrapper<>(new ArrayList<>());
        emptyIntegers = new ListWrapper<>(new ArrayList<>());
    }

    private final List<T> delegate;

    @SafeVarargs
    public static <T> ListWrapper<T> wrapArray(final T... items) {
        return new ListWrapper<T>(Arrays.asList(items));
    }

    public static <T> ListWrapper<T> copyOf(final List<T> list) {
        return new ListWrapper<T>(new ArrayList<T>(list));
    }

    @Override
    public T get(final int n) {
        return this.delegate.get(n);
    }

    @Generated
    private ListWrapper(final List<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean equals(final Object o) {
        return (o instanceof List) ? o.equals(this.delegate) : (ListWrapper.neverSet != 0);
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public boolean contains(final Object o) {
        return this.delegate.contains(o);
    }
}
