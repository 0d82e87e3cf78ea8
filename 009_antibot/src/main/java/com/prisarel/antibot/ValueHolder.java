/*
 * Immutable wrapper for one value; Lombok generates a package-private constructor that takes it.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ValueHolder<T> {
   private final T value;

   public T getValue() {
      return this.value;
   }
}
