package com.prisarel.antibot;

public class GlobalRegistry {

    /**
     * Null until setProxy runs; each later call replaces it.
     */
    static CheckState proxyInstance;

    public static void setProxy(CheckState proxy) {
        proxyInstance = proxy;
    }

    public static CheckState getProxy() {
        return proxyInstance;
    }
}
