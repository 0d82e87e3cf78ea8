package com.prisarel.antibot;

public class InstanceHolder3 {
    /**
     * Null until setInstance runs; each later call replaces the held instance.
     */
    private static CheckState instance;

    public static void setInstance(CheckState instance) {
        InstanceHolder3.instance = instance;
    }

    public static CheckState getInstance() {
        return instance;
    }
}
