/*
 * Presents a List through AbstractList, supplying only size, get and contains, so add, set and
 * remove fall through to AbstractList and throw UnsupportedOperationException.
 */
package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ReadOnlyList<T> extends AbstractList<T> {

  private static int fallbackFlag = Integer.reverse(0);
  private final List<T> delegate;
  public static final List<String> EMPTY_STRINGS =
      new ReadOnlyList<String>(new ArrayList<String>());
  public static final List<Integer> EMPTY_INTEGERS = new ReadOnlyList<Integer>(
      new ArrayList<Integer>());
  public static final List<?> EMPTY = new ReadOnlyList<Object>(new ArrayList<Object>());

  public int size() {
    return this.delegate.size();
  }

  public boolean contains(Object object) {
    return this.delegate.contains(object);
  }

  public T get(int index) {
    return this.delegate.get(index);
  }

  @SafeVarargs
  public static <T> ReadOnlyList<T> of(T ... values) {
    List list = Arrays.asList(values);
    return new ReadOnlyList<T>(list);
  }

  /**
   * Copies the source first, so later changes to it don't show in the result.
   */
  public static <T> ReadOnlyList<T> wrap(List<T> list) {
    ArrayList<T> copy = new ArrayList<T>(list);
    return new ReadOnlyList<T>(copy);
  }

  /**
   * A List is equal when its own equals accepts the delegate; any other object gives false, since
   * fallbackFlag is Integer.reverse(0), which is 0.
   */
  public boolean equals(Object object) {
    if (object instanceof List) {
      return object.equals(this.delegate);
    }
    return fallbackFlag != 0;
  }
}
