package com.prisarel.antibot;

/**
 * Declares close() as a default no-op, so implementers need not override it.
 */
public interface Disposable {

  default void close() {}
}
