/*
 * Exposes a backing Set through AbstractSet, delegating contains, size and iteration to it. Since
 * the Lombok constructor is private, instances come from of, which copies its arguments into a new
 * HashSet, or from wrap, which keeps the given set itself.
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

    private final Set<T> backingSet;
    private static int zeroFlag = (0 >>> 55 | 0 << -55) & ~0;

    @SafeVarargs
    public static <T> WrappedSet<T> of(T... values) {
        // Duplicate arguments collapse in the HashSet, so of(a, a) has size 1.
        Set<T> internal = new HashSet<>(Arrays.asList(values));
        return new WrappedSet<>(internal);
    }

    @Override
    public boolean contains(Object o) {
        return backingSet.contains(o);
    }

    @Override
    public int size() {
        return backingSet.size();
    }

    @Override
    public Iterator<T> iterator() {
        return backingSet.iterator();
    }

    public static <T> WrappedSet<T> wrap(Set<T> set) {
        return new WrappedSet<>(set);
    }

    @Override
    public boolean equals(Object o) {
        // The other set compares itself with the backing set, so the elements decide equality.
        if (o instanceof Set) {
            return o.equals(this.backingSet);
        }
        return zeroFlag != 0;
    }
}
