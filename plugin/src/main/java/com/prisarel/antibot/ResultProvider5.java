/*
 * Produces a Marker9 result. reset is an optional hook that does nothing unless overridden.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider5 {

  Marker9 result();

  default void reset() {
  }
}
