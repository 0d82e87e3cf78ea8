/*
 * Supplies the plugin version as a string literal to package code.
 */
package com.prisarel.antibot.loader;

public class PluginConstants {

    static String getVersion() {
        return "6.1.28";
    }
}
