/*
 * A set view over a backing set. of copies the values into a new HashSet, dropping duplicates,
 * while wrap keeps the given set, so later changes to it show through. add throws
 * UnsupportedOperationException, but remove and clear are inherited and work through the
 * delegate's iterator, so they change the backing set.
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
public class PlayerListHelper<T> extends AbstractSet<T> {

    private final Set<T> delegate;

    @SafeVarargs
    public static <T> PlayerListHelper<T> of(T... values) {
        Set<T> set = new HashSet<>(Arrays.asList(values));
        return new PlayerListHelper<>(set);
    }

    public static <T> PlayerListHelper<T> wrap(Set<T> set) {
        return new PlayerListHelper<>(set);
    }

    @Override
    public boolean equals(Object obj) {
        // Defers to the other set's equals against the backing set, so this matches any Set with
        // the same elements. AbstractSet's hashCode sums element hashes, which keeps hashCode
        // consistent with this.
        if (obj instanceof Set) {
            return obj.equals(delegate);
        }

        return false;
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }
}
