package com.prisarel.antibot;

/**
 * Static holder; getInstance returns null until setInstance has been called.
 */
public class PluginHolder {

    private static CheckState proxyInstance;

    public static void setInstance(CheckState plugin) {
        PluginHolder.proxyInstance = plugin;
    }

    public static CheckState getInstance() {
        return PluginHolder.proxyInstance;
    }

}
