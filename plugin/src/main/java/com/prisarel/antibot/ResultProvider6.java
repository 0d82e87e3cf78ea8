/*
 * Supplies a ResultValue; release is an optional hook that does nothing by default.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultProvider6 {

    ResultValue result();
    default void release() {}

}
