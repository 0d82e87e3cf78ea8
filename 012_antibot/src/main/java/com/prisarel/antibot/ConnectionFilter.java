/*
 * Functional interface; any lambda returning a ConnectionCheck can implement it.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface ConnectionFilter {

    ConnectionCheck result();

}
