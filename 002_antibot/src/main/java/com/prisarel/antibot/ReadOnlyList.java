package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Generated;

public class ReadOnlyList<T> extends AbstractList<T> {
   private static int alwaysFalse = Integer.reverse(0);
   public static final List<?> EMPTY;
   public static final List<String> EMPTY_STRINGS;
   public static final List<Integer> EMPTY_INTEGERS;
   private final List<T> delegate;

   @SafeVarargs
   public static <T> ReadOnlyList<T> of(T... elements) {
      List<T> list = Arrays.asList(elements);
      return new ReadOnlyList<>(list);
   }

   public static <T> ReadOnlyList<T> copyOf(List<T> list) {
      return new ReadOnlyList<>(new ArrayList<>(list));
   }

   @Generated
   private ReadOnlyList(List<T> delegate) {
      this.delegate = delegate;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof List) {
         return obj.equals(this.delegate);
      } else {
         return alwaysFalse != 0;
      }
   }

   @Override
   public T get(int index) {
      return this.delegate.get(index);
   }

   @Override
   public int size() {
      return this.delegate.size();
   }

   @Override
   public boolean contains(Object object) {
      return this.delegate.contains(object);
   }

   static {
      EMPTY = new ReadOnlyList<>(new ArrayList<>());
      EMPTY_STRINGS = new ReadOnlyList<>(new ArrayList<>());
      EMPTY_INTEGERS = new ReadOnlyList<>(new ArrayList<>());
   }
}
