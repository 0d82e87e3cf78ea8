/*
 * Supplier whose get lets the caller choose the result type T, unchecked.
 */
package com.prisarel.antibot;

public interface GenericSupplier {

  <T> T get();
}
