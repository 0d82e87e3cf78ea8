/*
 * Single-method task that returns a value of type T, usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CallableTask<T>
{
    T call();
}
