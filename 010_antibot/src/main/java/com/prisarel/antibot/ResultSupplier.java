/*
 * Lambda target whose single no-argument method yields a T, declaring no checked exceptions.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier<T> {

   T call();
}
