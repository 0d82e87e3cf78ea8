package com.prisarel.antibot;

public class AntiBotHolder {

    private static CheckState instance;

    public static void setInstance(CheckState result) {
        GlobalRegistry.proxyInstance = result;
    }

    public static CheckState getInstance() {
        return GlobalRegistry.proxyInstance;
    }

}
