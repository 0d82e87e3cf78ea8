/*
 * Functional interface with one no-argument method returning T, so lambdas and method references
 * can implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface Generator<T extends Object> {
    T call();
}
