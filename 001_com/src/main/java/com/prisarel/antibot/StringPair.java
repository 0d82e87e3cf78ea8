package com.prisarel.antibot;

/**
 * Immutable pair of strings. Either may be null, since the constructor does no checks.
 */
public class StringPair {

    private final String first;
    private final String second;

    public String getSecond() {
        return second;
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }
}
