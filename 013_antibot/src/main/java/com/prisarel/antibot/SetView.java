/*
 * A read-only Set view that forwards iteration, membership and size to a backing set.
 */
package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetView<T> extends AbstractSet<T> {
  /**
   * Integer.reverse(0) is 0, so the comparison in equals yields false.
   */
  private static final int zero = Integer.reverse(0);
  private final Set<T> delegate;

  private SetView(Set<T> delegate) {
    this.delegate = delegate;
  }

  /**
   * Keeps the given set by reference, so later changes to it show through this view.
   */
  public static <T> SetView<T> of(Set<T> delegate) {
    return new SetView<T>(delegate);
  }

  @SafeVarargs
  public static <T> SetView<T> of(T ... items) {
    // Copies the items into a new HashSet, so duplicates collapse: of("x", "x") has size 1.
    return new SetView<T>(new HashSet<T>(Arrays.asList(items)));
  }

  @Override
  public Iterator<T> iterator() {
    return this.delegate.iterator();
  }

  @Override
  public boolean equals(Object object) {
    // Equality is asked of the other set against the backing set, so a view equals any set with
    // the same elements.
    if (object instanceof Set) {
      return object.equals(this.delegate);
    }
    return zero != 0;
  }

  @Override
  public boolean contains(Object object) {
    return this.delegate.contains(object);
  }

  @Override
  public int size() {
    return this.delegate.size();
  }
}
