/*
 * Publishes a resolver through the static ProxyHolder2.proxyInstance field; each install call
 * replaces the previous value.
 */
package com.prisarel.antibot;

public class Installer {

    public static void install(NameResolver instance) {
        ProxyHolder2.proxyInstance = instance;
    }

}
