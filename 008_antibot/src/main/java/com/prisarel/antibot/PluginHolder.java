/*
 * Holds one process-wide NameResolver in a static field; getInstance returns null until
 * setInstance has been called.
 */
package com.prisarel.antibot;

public class PluginHolder {

    private static NameResolver proxyInstance;

    public static void setInstance(NameResolver plugin) {
        PluginHolder.proxyInstance = plugin;
    }

    public static NameResolver getInstance() {
        return PluginHolder.proxyInstance;
    }

}
