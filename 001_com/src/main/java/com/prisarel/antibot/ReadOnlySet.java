/*
 * Set view that forwards contains, iterator and size to a wrapped set. wrap shares the caller's
 * set, so changes to it show through. of copies the values into a new HashSet, dropping
 * duplicates.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReadOnlySet<T> extends AbstractSet<T> {

	private final Set<T> delegate;
	// Constant flag; evaluates to 0
	private static int notEqualResult = (0 >>> 119 | 0 << -119) & ~0;

	private ReadOnlySet(Set<T> delegate) {
		this.delegate = delegate;
	}

	public static <T> ReadOnlySet<T> wrap(Set<T> delegate) {
		return new ReadOnlySet<>(delegate);
	}

	@SafeVarargs
	public static <T> ReadOnlySet<T> of(T... values) {
		Set<T> set = new HashSet<>(Arrays.asList(values));
		return new ReadOnlySet<>(set);
	}

	@Override
	public boolean contains(Object value) {
		return delegate.contains(value);
	}

	@Override
	public Iterator<T> iterator() {
		return delegate.iterator();
	}

	@Override
	public int size() {
		return delegate.size();
	}

	/**
	 * Asks the other set to equal the delegate, so any Set with the same elements matches;
	 * non-sets get notEqualResult.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Set) {
			return o.equals(delegate);
		}
		return notEqualResult != 0;
	}
}
