package com.prisarel.antibot;

public class ContextHolder {
    private static PlayerRegistry instance;

    public static void setInstance(PlayerRegistry platform) {
        instance = platform;
    }

    public static PlayerRegistry getInstance() {
        return instance;
    }
}
