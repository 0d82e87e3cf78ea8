/*
 * Supplies the plugin version string through a package-private static getter.
 */
package com.prisarel.antibot.loader;

public class PluginConstants {

    static String getVersion() {
        return "6.1.32";
    }
}
