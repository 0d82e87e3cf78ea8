/*
 * Read-only List view: size, get and contains forward to a backing list, AbstractList's mutators
 * reject changes, and instances come only from the wrap factories.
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
    private final List<T> items;

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public T get(int i) {
        return items.get(i);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @SafeVarargs
    public static <T> ReadOnlyList<T> wrap(T... items) {
        return wrap(Arrays.asList(items));
    }

    public static <T> ReadOnlyList<T> wrap(List<T> items) {
        // The list is stored by reference, so later changes through the original show through this
        // view.
        return new ReadOnlyList<>(items);
    }

    /**
     * Each constant wraps its own fresh ArrayList that nothing else holds, so it stays empty.
     */
    public static final List<?> EMPTY = wrap(new ArrayList<>());

    public static final List<String> EMPTY_STRINGS = wrap(new ArrayList<>());

    public static final List<Integer> EMPTY_INTEGERS = wrap(new ArrayList<>());

    @Override
    public boolean equals(Object o) {
        // Compares by asking the other list to equal the backing list, which is element-wise in
        // order under List's contract.
        if (o instanceof List<?>) {
            return o.equals(items);
        } else {
            return false;
        }
    }

}
