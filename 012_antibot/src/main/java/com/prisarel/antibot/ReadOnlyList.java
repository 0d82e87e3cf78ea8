/*
 * Wraps a list in an AbstractList view that only reads. AbstractList's set, add and remove throw
 * UnsupportedOperationException unless overridden, so callers cannot change the list through this
 * type. copyOf takes a snapshot in a new ArrayList, while of wraps the varargs array directly, so
 * later writes to that array show through.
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
	
    public static final List<?> EMPTY_LIST = new ReadOnlyList<>(new ArrayList<>());
    public static final List<String> EMPTY_STRINGS = new ReadOnlyList<>(new ArrayList<>());
    public static final List<Integer> EMPTY_INTEGERS = new ReadOnlyList<>(new ArrayList<>());
    /**
     * This expression evaluates to 0, so equals returns false for any argument that is not a List.
     */
    private static int flag = (0 >>> 203 | 0 << ~203 + 1) & ~0;
	
    private final List<T> items;

    @Override
    public T get(int index) {
        return items.get(index);
    }

    public static <T> ReadOnlyList<T> copyOf(List<T> list) {
        return new ReadOnlyList<>(new ArrayList<>(list));
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof List) {
            // Equality is delegated to the other list, compared against the wrapped items, so a
            // standard List with the same elements in the same order compares equal.
            return o.equals(items);
        }
        return flag != 0;
    }
	
    @SafeVarargs
    public static <T> ReadOnlyList<T> of(T... elements) {
        return new ReadOnlyList<>(Arrays.asList(elements));
    }
	
}
