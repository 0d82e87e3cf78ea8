/*
 * Stores and returns a NameResolver through ProxyHolder2.proxyInstance, not through its own
 * handler field.
 */
package com.prisarel.antibot;

public class HandlerHolder {

    private static NameResolver handler;

    public static void setHandler(NameResolver handler) {
        ProxyHolder2.proxyInstance = handler;
    }

    public static NameResolver getHandler() {
        return ProxyHolder2.proxyInstance;
    }
}
