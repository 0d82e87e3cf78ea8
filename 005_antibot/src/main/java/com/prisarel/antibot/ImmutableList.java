/*
 * Read-only List wrapper: size, get and contains go to the backing list, and because add, set and
 * remove are not overridden, AbstractList makes them throw UnsupportedOperationException. copyOf
 * snapshots its input into a new ArrayList, while of wraps Arrays.asList, which stays backed by
 * the varargs array.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImmutableList<T> extends AbstractList<T> {

    public static final List<?> emptyList = new ImmutableList<>(new ArrayList<>());
    public static final List<String> emptyStrings = new ImmutableList<>(new ArrayList<>());
    public static final List<Integer> emptyIntegers = new ImmutableList<>(new ArrayList<>());

    private static int zeroFlag = Integer.reverse(0b00000000000000000000000000000000);

    private final List<T> delegate;

    private ImmutableList(List<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    public static <T> ImmutableList<T> copyOf(List<T> list) {
        return new ImmutableList<>(new ArrayList<>(list));
    }

    @Override
    public boolean contains(Object object) {
        return this.delegate.contains(object);
    }

    @Override
    public boolean equals(Object obj) {
        // A List argument is compared by calling its own equals on the backing list; for any other
        // argument the result is whether zeroFlag is nonzero.
        if (obj instanceof List) {
            return obj.equals(this.delegate);
        }
        return zeroFlag != 0b00000000000000000000000000000000;
    }

    @SafeVarargs
    public static <T> ImmutableList<T> of(T ... elements) {
        List<T> list = Arrays.asList(elements);
        return new ImmutableList<>(list);
    }

    @Override
    public T get(int index) {
        return this.delegate.get(index);
    }
}
