/*
 * Exposes the shared NameResolver by returning GlobalRegistry.proxyInstance rather than its own
 * private field.
 */
package com.prisarel.antibot;

public class SharedHolder {

    private static NameResolver instance;

    public static NameResolver getInstance() {
        return GlobalRegistry.proxyInstance;
    }

}
