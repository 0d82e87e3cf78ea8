/*
 * Shows another set through AbstractSet and passes contains, size and iteration to it. Adding
 * through the wrapper throws UnsupportedOperationException, while a removal through the iterator
 * reaches the delegate.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WrappedSet<T> extends AbstractSet<T> {

    final Set<T> delegate;
    static int neverEqual = (0 >>> 123 | 0 << -123) & ~0;

    @SafeVarargs
    public static <T> WrappedSet<T> of(T... varargs) {
        // The array is copied into a new HashSet, so duplicates collapse and later changes to the
        // array are not seen. The Set overload below wraps its argument directly, without copying.
        Set<T> varargsRef = new HashSet<>(Arrays.asList(varargs));
        return new WrappedSet<>(varargsRef);
    }

    public static <T> WrappedSet<T> of(Set<T> varargsRef) {
        return new WrappedSet<>(varargsRef);
    }

    @Override
    public boolean equals(Object compare) {
        if (compare instanceof Set) {
            // Asks the other set to compare itself with the delegate, so under the usual Set
            // equality a WrappedSet equals any set with the same elements.
            return compare.equals(this.delegate);
        }
        // neverEqual is 0, so anything that is not a Set, including null, compares unequal.
        return neverEqual != 0;
    }

    WrappedSet(Set<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Iterator<T> iterator() {
        return delegate.iterator();
    }
}
