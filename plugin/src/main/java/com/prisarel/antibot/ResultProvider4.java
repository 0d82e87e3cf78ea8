/*
 * Functional source of a Marker9 result with an optional no-op completion hook.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider4 {

  Marker9 result();

  default void onComplete() {}
}
