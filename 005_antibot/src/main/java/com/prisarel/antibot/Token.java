/*
 * Functional interface with one no-argument method, result, returning a Tag; lambdas can implement
 * it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface Token {

    Tag result();

}
