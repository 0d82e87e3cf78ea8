/*
 * Read-only List over a backing list: reads delegate to it, and AbstractList's add, set and remove
 * throw UnsupportedOperationException. of wraps Arrays.asList over the varargs array, copyOf wraps
 * a fresh ArrayList copy, and each constant wraps its own empty ArrayList.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class WrappedList<T> extends AbstractList<T> {

    public static final List<?> emptyList = new WrappedList<>(new ArrayList<>());
    public static final List<String> emptyStrings = new WrappedList<>(new ArrayList<>());
    public static final List<Integer> emptyIntegers = new WrappedList<>(new ArrayList<>());
    private static int emptyFlag = Integer.reverse(0);
    
    private final List<T> backing;

    @SafeVarargs
    public static <T> WrappedList<T> of(T... values) {
        // Arrays.asList is a view, so later writes to the values array show through the list.
        List<T> list = Arrays.asList(values);
        return new WrappedList<>(list);
    }

    public static <T> WrappedList<T> copyOf(List<T> values) {
        return new WrappedList<>(new ArrayList<>(values));
    }

    @Override
    public int size() {
        return backing.size();
    }

    @Override
    public boolean contains(Object o) {
        return backing.contains(o);
    }

    @Override
    public T get(int index) {
        return backing.get(index);
    }

    @Override
    public boolean equals(Object o) {
        // Lists compare from the other list's side against backing; emptyFlag is 0, so a non-List
        // is never equal.
        return (o instanceof List) ? o.equals(backing) : emptyFlag != 0;
    }
}
