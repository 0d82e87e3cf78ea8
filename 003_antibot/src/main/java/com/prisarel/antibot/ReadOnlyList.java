/*
 * Read-only `List` view over a backing list. Writes are rejected by the `AbstractList` defaults,
 * which throw UnsupportedOperationException. `copyOf` snapshots its input, while `of` wraps the
 * varargs array directly.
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
     * Shared empty instances, safe to hand out because no method here changes the backing list.
     */
    public static final List<?> EMPTY = new ReadOnlyList<>(new ArrayList<>());
    public static final List<String> EMPTY_STRINGS = new ReadOnlyList<>(new ArrayList<>());
    public static final List<Integer> EMPTY_INTEGERS = new ReadOnlyList<>(new ArrayList<>());

    private final List<T> delegate;

    public static <T> ReadOnlyList<T> copyOf(List<T> list) {
        // Copying first means later changes to the source list do not show through.
        return new ReadOnlyList<>(new ArrayList<>(list));
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public T get(int index) {
        return delegate.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof List) {
            // Compares the other list with the backing list, so equality follows ordinary `List`
            // element order.
            return o.equals(delegate);
        }
        return false;
    }

    @SafeVarargs
    public static <T> ReadOnlyList<T> of(T... arg) {
        // `Arrays.asList` is backed by the passed array, so changes a caller makes to that array
        // later are visible through the list.
        List<T> elements = Arrays.asList(arg);
        return new ReadOnlyList<>(elements);
    }
}
