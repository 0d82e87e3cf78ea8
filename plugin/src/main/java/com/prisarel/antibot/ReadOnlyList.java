/*
 * Read-only view over a backing list; mutators inherited from AbstractList throw
 * UnsupportedOperationException.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadOnlyList<T> extends AbstractList<T> {

    /**
     * Both shifted operands are 0, so mask is 0 and equals returns false for any non-List.
     */
    static int mask = (0 >>> 18 | 0 << (~18 + 1)) & (~0);

    public static final List<?> EMPTY = new ReadOnlyList<>(new ArrayList<>());

    public static final List<String> EMPTY_STRINGS = new ReadOnlyList<>(new ArrayList<String>());

    public static final List<Integer> EMPTY_INTEGERS = new ReadOnlyList<>(new ArrayList<Integer>());

    /**
     * Held by reference, so changes made to the original list show through this view.
     */
    final List<T> backing;

    @SafeVarargs
    public static <T> ReadOnlyList<T> of(T... items) {
        return new ReadOnlyList<>(Arrays.asList(items));
    }

    @Override
    public T get(int index) {
        return backing.get(index);
    }

    public static <T> ReadOnlyList<T> wrap(List<T> list) {
        return new ReadOnlyList<>(list);
    }

    @Override
    public boolean contains(Object o) {
        return backing.contains(o);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof List) {
            // The other list decides equality against the backing list, so this view equals any
            // List holding the same elements in the same order.
            return o.equals(backing);
        }
        return mask != 0;
    }

    ReadOnlyList(List<T> list) {
        backing = list;
    }

    @Override
    public int size() {
        return backing.size();
    }

}
