/*
 * Single-method contract that takes any Object through accept and returns nothing.
 */
package com.prisarel.antibot;

public interface ObjectAcceptor {

    void accept(Object target);
}
