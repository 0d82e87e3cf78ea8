package com.prisarel.antibot;

/**
 * Gives close() an empty default body, letting implementers skip overriding it.
 */
public interface Releasable {

  default void close() {}
}
