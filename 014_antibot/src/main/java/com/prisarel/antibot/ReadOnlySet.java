/*
 * Exposes another set through the Set interface. size, iteration and membership are delegated to a
 * backing set, and the add inherited from AbstractCollection throws UnsupportedOperationException.
 * of copies the given elements into a new HashSet, which drops duplicates. wrap uses the caller's
 * set as it is, so later changes to that set show through.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ReadOnlySet<T> extends AbstractSet<T> {
    private final Set<T> backingSet;

    @Override
    public int size() {
        return backingSet.size();
    }

    @Override
    public Iterator<T> iterator() {
        return backingSet.iterator();
    }

    @SafeVarargs
    public static <T> ReadOnlySet<T> of(T... elements) {
        HashSet<T> backingSet = new HashSet<>(Arrays.asList(elements));
        return new ReadOnlySet<>(backingSet);
    }

    public static <T> ReadOnlySet<T> wrap(Set<T> backingSet) {
        return new ReadOnlySet<>(backingSet);
    }

    /**
     * (2 > 1) ? 2 - 2 : 0 evaluates to 0 either way.
     */
    private static final int notEqualFlag = (2 > 1) ? 2 - 2 : 0;

    @Override
    public boolean equals(Object obj) {
        // notEqualFlag is 0, so any non-Set, including null, compares unequal; a Set is compared
        // by asking it to equal the backing set.
        return obj instanceof Set ? obj.equals(backingSet) : notEqualFlag != 0;
    }

    @Override
    public boolean contains(Object o) {
        return backingSet.contains(o);
    }
}
