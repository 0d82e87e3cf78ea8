package com.prisarel.antibot;

/**
 * Holds the one shared {@link NameResolver} instance that the holder classes set and read.
 */
final class ProxyHolder2 {

    static NameResolver proxyInstance;

    private ProxyHolder2() {
    }
}
