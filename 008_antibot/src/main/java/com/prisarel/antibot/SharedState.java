package com.prisarel.antibot;

public class SharedState {

    private static CheckState instance;

    public static void setInstance(CheckState checkState) {
        SharedState.instance = checkState;
    }

    public static CheckState getInstance() {
        return instance;
    }
}
