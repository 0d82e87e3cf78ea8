/*
 * Single-method source of a ResultValue, usable as a lambda target.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ResultSupplier6 {
    ResultValue result();
}
