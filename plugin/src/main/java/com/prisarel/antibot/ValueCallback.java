/*
 * Functional interface whose call method produces a value of type T, so a lambda can supply it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ValueCallback<T> {

    T call();
}
