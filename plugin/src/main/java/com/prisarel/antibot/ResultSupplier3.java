/*
 * A functional interface whose no-argument call returns a result of type T.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier3<T> {
   T call();
}
