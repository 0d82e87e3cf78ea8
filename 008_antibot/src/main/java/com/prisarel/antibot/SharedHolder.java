package com.prisarel.antibot;

public class SharedHolder {

    private static CheckState instance;

    /**
     * Returns GlobalRegistry.proxyInstance; the private instance field is never read.
     */
    public static CheckState getInstance() {
        return GlobalRegistry.proxyInstance;
    }

}
