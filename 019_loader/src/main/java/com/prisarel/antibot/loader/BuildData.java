/*
 * Supplies the version string that each platform loader reports.
 */
package com.prisarel.antibot.loader;

public class BuildData {

    public static final String VERSION = "2.0.5";

    static String getVersion() {
        return VERSION;
    }

}
