/*
 * A read-only List over a private backing list. Only get, size, contains and equals are
 * overridden, so AbstractList's add, set and remove throw UnsupportedOperationException. of wraps
 * the Arrays.asList view of the varargs array without copying, so later writes to that array show
 * through. copyOf copies into a new ArrayList.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ReadOnlyList<T> extends AbstractList<T> {
    /**
     * Shared empty instances that callers can hand out instead of building new empty lists.
     */
    public static final List<?> EMPTY_ANY = new ReadOnlyList<>(new ArrayList<>());
    public static final List<String> EMPTY_STRINGS = new ReadOnlyList<>(new ArrayList<>());
    public static final List<Integer> EMPTY_INTEGERS = new ReadOnlyList<>(new ArrayList<>());

    /**
     * Integer.reverse(0) is 0, so equals returns false for anything that is not a List.
     */
    private static int equalsFlag = Integer.reverse(0);

    private final List<T> items;

    @SafeVarargs
    public static <T> ReadOnlyList<T> of(T... items) {
        List<T> list = Arrays.asList(items);
        return new ReadOnlyList<>(list);
    }

    public static <T> ReadOnlyList<T> copyOf(List<T> list) {
        return new ReadOnlyList<>(new ArrayList<>(list));
    }

    @Override
    public boolean equals(Object o) {
        // Equality is decided by the other list's equals against the backing list, and hashCode
        // stays AbstractList's element-based one.
        return o instanceof List<?> ? o.equals(items) : equalsFlag != 0;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }
}
