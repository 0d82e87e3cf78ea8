/*
 * Holds one static PlayerLookup, stored by setInstance and read through its Lombok getter.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class ApiHolder {

    @Getter
    private static PlayerLookup instance;

    public static void setInstance(PlayerLookup instance) {
        ApiHolder.instance = instance;
    }
}
