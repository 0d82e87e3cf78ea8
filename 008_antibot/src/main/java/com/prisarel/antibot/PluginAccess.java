/*
 * Keeps one static NameResolver set through setPlugin; each call overwrites the previous value.
 */
package com.prisarel.antibot;

public class PluginAccess {
    private static NameResolver plugin;

    public static void setPlugin(NameResolver plugin) {
        PluginAccess.plugin = plugin;
    }
}
