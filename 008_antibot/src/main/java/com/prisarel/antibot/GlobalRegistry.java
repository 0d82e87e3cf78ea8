/*
 * Static holder for one NameResolver, shared by any caller; getProxy returns null until setProxy
 * runs.
 */
package com.prisarel.antibot;

public class GlobalRegistry {

    static NameResolver proxyInstance;

    public static void setProxy(NameResolver proxy) {
        proxyInstance = proxy;
    }

    public static NameResolver getProxy() {
        return proxyInstance;
    }
}
