/*
 * Maps ConnectionType ordinals to case numbers, CRACKED 1 and ONLINE 2, others 0; a constant
 * missing at runtime leaves its slot 0.
 */
package com.prisarel.antibot;

class StateSwitchMaps {

    static final int[] PACKETS_MAP = new int[ConnectionType.values().length];

    static {
        try {
            PACKETS_MAP[ConnectionType.CRACKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PACKETS_MAP[ConnectionType.ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
