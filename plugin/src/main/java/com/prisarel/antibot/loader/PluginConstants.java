/*
 * Holds the version string that the three platform loaders below report.
 */
package com.prisarel.antibot.loader;

public class PluginConstants {

    static String getVersion() {
        return "6.1.31";
    }
}
