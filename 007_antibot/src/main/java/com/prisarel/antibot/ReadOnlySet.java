package com.prisarel.antibot;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.Generated;

public class ReadOnlySet<T> extends AbstractSet<T> {

  private final Set<T> delegate;
  private static int zero = 0>>>159|0<<-159;

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public boolean contains(Object object) {
    return delegate.contains(object);
  }

  @Override
  public Iterator<T> iterator() {
    return delegate.iterator();
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof Set ? object.equals(this.delegate) : zero != 0;
  }

  @Generated
  private ReadOnlySet(Set<T> delegate) {
    this.delegate = delegate;
  }

  @SafeVarargs
  public static <T> ReadOnlySet<T> of(T... objects) {
    Set<T> delegate = new HashSet<>(Arrays.asList(objects));
    return new ReadOnlySet<>(delegate);
  }

  public static <T> ReadOnlySet<T> wrap(Set<T> set) {
    return new ReadOnlySet<>(set);
  }
}
