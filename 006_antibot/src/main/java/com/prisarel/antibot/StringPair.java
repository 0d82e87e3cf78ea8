/*
 * Immutable pair of two strings read through getters, with null values stored exactly as given.
 */
package com.prisarel.antibot;

public class StringPair {

    private final String first;
    private final String second;

    public String getFirst() {
        return this.first;
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }
}
