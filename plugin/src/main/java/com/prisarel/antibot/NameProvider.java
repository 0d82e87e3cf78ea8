/*
 * Exposes a single getName method that returns a String.
 */
package com.prisarel.antibot;

public interface NameProvider {

    String getName();
}
