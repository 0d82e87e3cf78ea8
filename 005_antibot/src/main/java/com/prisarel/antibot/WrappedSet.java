/*
 * Wraps a set so that lookups, size and iteration go to the delegate, while add falls to
 * AbstractSet and throws UnsupportedOperationException. Removals through the iterator still reach
 * the delegate, and the generated private constructor leaves the static factories as the only way
 * to build one.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class WrappedSet<T> extends AbstractSet<T> {

    private static int unequalFlag = (0 >>> 97 | 0 << -97);

    private final Set<T> delegate;

    /**
     * Each shared empty set wraps its own HashSet, which no add call can fill.
     */
    public static final Set<String> emptyStringSet = new WrappedSet<>(new HashSet<>());
    public static final Set<?> emptySet = new WrappedSet<>(new HashSet<>());
    public static final Set<Integer> emptyIntegerSet = new WrappedSet<>(new HashSet<>());

    @Override
    public boolean contains(Object obj) {
        return delegate.contains(obj);
    }

    @SafeVarargs
    public static <T> WrappedSet<T> of(T... array) {
        // Duplicates collapse here, so of("a", "a") yields a one-element set.
        Set<T> set = new HashSet<>(Arrays.asList(array));
        return new WrappedSet<>(set);
    }

    public static <T> WrappedSet<T> wrap(Set<T> set) {
        return new WrappedSet<>(set);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public boolean equals(final Object object) {
        // Comparison is handed to the other set's equals, so any Set with the same elements
        // matches; non-Sets get unequalFlag != 0.
        if (object instanceof Set) {
            return object.equals(delegate);
        }
        return unequalFlag != 0;
    }
}
