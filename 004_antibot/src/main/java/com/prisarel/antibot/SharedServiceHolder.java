/*
 * Static holder for one shared PlayerLookup; getInstance returns null until setInstance runs.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class SharedServiceHolder {

    @Getter
    private static PlayerLookup instance;

    public static void setInstance(PlayerLookup instance) {
        SharedServiceHolder.instance = instance;
    }
}
