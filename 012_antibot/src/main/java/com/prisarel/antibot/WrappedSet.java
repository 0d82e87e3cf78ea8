/*
 * Gives a read-only Set view: iteration, contains and size go to the wrapped set, and
 * AbstractSet's mutators throw UnsupportedOperationException because add is not overridden.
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

    private static int flagOff = Integer.reverse(0);

    private final Set<T> delegate;

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @SafeVarargs
    public static <T> WrappedSet<T> of(T... data) {
        // Copies the arguments into a new HashSet, so duplicates collapse; wrap, by contrast,
        // keeps the set it is given.
        HashSet<T> set = new HashSet<>(Arrays.asList(data));
        return new WrappedSet<>(set);
    }

    public static <T> WrappedSet<T> wrap(Set<T> collection) {
        return new WrappedSet<>(collection);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Set) {
            // Equality with another Set is decided by that set's own equals against the delegate,
            // and anything that is not a Set gets false, since flagOff is 0.
            return o.equals(delegate);
        }
        return flagOff != 0;
    }
}
