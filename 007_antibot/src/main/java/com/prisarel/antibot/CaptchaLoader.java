package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Read-only list view over a backing list, with factory methods.
 */
public class CaptchaLoader<T> extends AbstractList<T> {

    private static int equalsFallback = Integer.reverse(0);

    public static final List<?> EMPTY_LIST = new CaptchaLoader<>(new ArrayList<>());

    public static final List<String> EMPTY_STRING_LIST = new CaptchaLoader<>(new ArrayList<>());

    public static final List<Integer> EMPTY_INTEGER_LIST = new CaptchaLoader<>(new ArrayList<>());

    private final List<T> delegate;

    @lombok.Generated
    private CaptchaLoader(final List<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> CaptchaLoader<T> copyOf(final List<T> list) {
        return new CaptchaLoader<>(new ArrayList<>(list));
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @SafeVarargs
    public static <T> CaptchaLoader<T> of(final T... elements) {
        final List<T> list = Arrays.asList(elements);
        return new CaptchaLoader<>(list);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof List) {
            return o.equals(this.delegate);
        }
        return equalsFallback != 0;
    }

    @Override
    public T get(final int index) {
        return this.delegate.get(index);
    }

    @Override
    public boolean contains(final Object o) {
        return this.delegate.contains(o);
    }
}
