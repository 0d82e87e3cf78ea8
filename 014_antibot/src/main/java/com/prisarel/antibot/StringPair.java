package com.prisarel.antibot;

/**
 * Holds two strings that cannot change after construction and exposes them through getters.
 */
public class StringPair {
    private final String second;
    private final String first;

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }

    public StringPair(String second, String first) {
        this.first = second;
        this.second = first;
    }
}
