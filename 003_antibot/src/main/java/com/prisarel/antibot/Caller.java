/*
 * Defines a zero-argument computation that produces a value of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface Caller<T> {

	T call();

}
