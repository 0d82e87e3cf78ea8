/*
 * The caller picks T at each call, so get is an unchecked cast from the caller's view.
 */
package com.prisarel.antibot;

public interface ResultSupplier4 {

  <T> T get();
}
