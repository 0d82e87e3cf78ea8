/*
 * Reads a Toggle's flag field directly from within the package.
 */
package com.prisarel.antibot;

@SuppressWarnings("unused")
public class ToggleAccess {

    static boolean isEnabled(Toggle toggle) {
        // A null toggle throws NullPointerException here.
        return toggle.enabled;
    }

}
