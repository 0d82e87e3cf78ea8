/*
 * Supplies a ResultValue; cancel does nothing by default, so lambdas need only result().
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider2 {

    ResultValue result();

    default void cancel() {}
}
