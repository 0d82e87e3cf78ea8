/*
 * Lambda-friendly consumer taking one typed value and returning nothing.
 */
package com.prisarel.antibot;

public @FunctionalInterface
interface TypedCallback <T> {

    void accept(T value);
}
