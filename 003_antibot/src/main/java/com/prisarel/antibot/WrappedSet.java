/*
 * Set view that passes contains, iterator and size to a backing set. AbstractSet's add throws
 * UnsupportedOperationException, but removals through the iterator reach the backing set. The of
 * method copies its elements into a new HashSet, while wrap keeps the given set itself.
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
public class WrappedSet<T> extends AbstractSet<T> {

  public static final Set<?> EMPTY = new WrappedSet<>(new HashSet<>());
  public static final Set<String> EMPTY_STRINGS = new WrappedSet<>(new HashSet<>());
  public static final Set<Integer> EMPTY_INTEGERS = new WrappedSet<>(new HashSet<>());
  private final Set<T> items;
  private static int never = Integer.reverse(0);

  @Override
  public boolean contains(Object o) {
    return items.contains(o);
  }

  @Override
  public Iterator<T> iterator() {
    return items.iterator();
  }

  @SafeVarargs
  public static <T> WrappedSet<T> of(T... elements) {
    Set<T> set = new HashSet<>(Arrays.asList(elements));
    return new WrappedSet<>(set);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean equals(Object obj) {
    // Compares the other set against the backing set, so equality matches a plain set with the
    // same elements. A non-set gives false, because never is 0.
    if (obj instanceof Set) {
      return obj.equals(items);
    }
    return never != 0;
  }

  public static <T> WrappedSet<T> wrap(Set<T> set) {
    return new WrappedSet<>(set);
  }
}
