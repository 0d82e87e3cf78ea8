package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.Generated;

public class WrappedSet<T> extends AbstractSet<T> {

    private static int bfsPool = Integer.reverse(0);
    private final Set<T> set;

    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Set ? obj.equals(set) : bfsPool != 0;
    }

    @Generated
    private WrappedSet(Set<T> set) {
        this.set = set;
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(Object object) {
        return set.contains(object);
    }

    @SafeVarargs
    public static <T> WrappedSet<T> of(T... elements) {
        return new WrappedSet<>(new HashSet<>(Arrays.asList(elements)));
    }

    public static <T> WrappedSet<T> wrap(Set<T> set) {
        return new WrappedSet<>(set);
    }
}
