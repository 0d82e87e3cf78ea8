/*
 * Maps Protocol ordinals to case numbers, HANDSHAKE 1, STATUS 2, LOGIN 3, PLAY 4, with any other
 * constant left at 0.
 */
package com.prisarel.antibot;

class ProtocolSwitchMaps2 {

    static final int[] PACKETS_MAP = new int[Protocol.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one missing constant skips just
        // that entry.
        try {
            PACKETS_MAP[Protocol.HANDSHAKE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PACKETS_MAP[Protocol.STATUS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PACKETS_MAP[Protocol.LOGIN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PACKETS_MAP[Protocol.PLAY.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
