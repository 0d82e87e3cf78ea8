package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DelegatingSet<T> extends AbstractSet<T> {

    private final Set<T> delegate;

    @Override
    public boolean contains(Object obj) {
        return delegate.contains(obj);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Set) {
            return o.equals(delegate);
        }
        return false;
    }

    @SafeVarargs
    public static <T> DelegatingSet<T> of(T... items) {
        Set<T> set = new HashSet<>(Arrays.asList(items));
        return new DelegatingSet<>(set);
    }

    public static <T> DelegatingSet<T> wrap(Set<T> underlying) {
        return new DelegatingSet<>(underlying);
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
