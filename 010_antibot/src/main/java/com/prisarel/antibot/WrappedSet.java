package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Set wrapper.
 *
 * @param <T> the element type
 */
public class WrappedSet<T> extends AbstractSet<T> {

    /**
     * Returns a set which wraps the given set.
     *
     * @param set the set to wrap
     * @param <T> the element type
     * @return the wrapped set
     */
    public static <T> WrappedSet<T> wrap(Set<T> set) {
        return new WrappedSet<>(set);
    }

    @SafeVarargs
    public static <T> WrappedSet<T> wrapAll(T... objects) {
        return new WrappedSet<>(new HashSet<>(Arrays.asList(objects)));
    }

    public static final Set<?> EMPTY = WrappedSet.wrapAll();
    public static final Set<String> EMPTY_STRINGS = WrappedSet.wrapAll();
    public static final Set<Integer> EMPTY_INTEGERS = WrappedSet.wrapAll();

    private final Set<T> backing;

    private WrappedSet(Set<T> set) {
        backing = set;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Set && o.equals(backing);
    }

    @Override
    public boolean contains(Object o) {
        return backing.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        return backing.iterator();
    }

    @Override
    public int size() {
        return backing.size();
    }
}
