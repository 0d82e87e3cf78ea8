/*
 * Gives a set view over a delegate that exposes only size, iteration, membership and equality; add
 * inherited from AbstractSet throws UnsupportedOperationException. wrap keeps the given set
 * itself, while of copies the arguments into a new HashSet, so duplicates collapse.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "wrap")
public class ReadOnlySet<T> extends AbstractSet<T> {

    private final Set<T> delegate;

    @SafeVarargs
    public static <T> ReadOnlySet<T> of(T... args) {
        return wrap(new HashSet<>(Arrays.asList(args)));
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
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is decided by the other set against the delegate, so it compares elements, and
        // the hashCode inherited from AbstractSet sums the same elements.
        if (o instanceof Set) {
            return o.equals(delegate);
        }
        return false;
    }
}
