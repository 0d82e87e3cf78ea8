/*
 * Maps ConnectionType ordinals to case numbers, CRACKED 1 and ONLINE 2, with every other slot left
 * at 0.
 */
package com.prisarel.antibot;

class SwitchMapHolderC2 {

    static final int[] CONN_TYPES;

    static {
        // Sized to ConnectionType.values(), so every ordinal indexes in bounds.
        CONN_TYPES = new int[ConnectionType.values().length];
        try {
            CONN_TYPES[ConnectionType.CRACKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            CONN_TYPES[ConnectionType.ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
