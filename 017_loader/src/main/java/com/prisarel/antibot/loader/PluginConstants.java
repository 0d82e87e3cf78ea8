/*
 * Holds the plugin version string behind a package-private static accessor.
 */
package com.prisarel.antibot.loader;

public class PluginConstants {
    static String getVersion() {
        return "2.0.0";
    }
}
