/*
 * Supplies the plugin version string, "2.0.3", to package code.
 */
package com.prisarel.antibot.loader;

public class PluginConstants {

    static String getVersion() {
        return "2.0.3";
    }

}
