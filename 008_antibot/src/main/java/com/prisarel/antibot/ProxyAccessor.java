/*
 * Static access point for a shared NameResolver, which is actually stored in ProxyHolder2.
 */
package com.prisarel.antibot;

public class ProxyAccessor {

    private static NameResolver instance;

    public static void setInstance(NameResolver instance) {
        ProxyHolder2.proxyInstance = instance;
    }

    public static NameResolver getInstance() {
        return ProxyHolder2.proxyInstance;
    }

}
