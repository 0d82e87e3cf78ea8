package com.prisarel.antibot;

public class Challenge {

    private final String first, second;

    public Challenge(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
