/*
 * Shares one NameResolver through GlobalRegistry.proxyInstance: setInstance writes it and
 * getInstance reads it back.
 */
package com.prisarel.antibot;

public class AntiBotHolder {

    private static NameResolver instance;

    public static void setInstance(NameResolver result) {
        GlobalRegistry.proxyInstance = result;
    }

    public static NameResolver getInstance() {
        return GlobalRegistry.proxyInstance;
    }

}
