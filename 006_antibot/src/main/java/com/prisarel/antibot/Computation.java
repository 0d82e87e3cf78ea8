/*
 * A value-returning task whose call takes no arguments and yields a T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface Computation<T> {

    T call();

}
