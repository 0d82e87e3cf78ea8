/*
 * Immutable holder of two strings, set once in the constructor and read through the getFirst and
 * getSecond methods that Lombok generates.
 */
package com.prisarel.antibot;

import lombok.Getter;

@Getter
public class StringPair {
    private final String first, second;
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
