/*
 * Keeps one static PlatformApi; set replaces it, and getInstance returns null until then.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class InstanceHolder {
    @Getter
    private static PlatformApi instance;

    public static void set(PlatformApi instance) {
        InstanceHolder.instance = instance;
    }

}
