/*
 * Maps each ProtocolState ordinal (handshake, status, login, configuration and play) to a case
 * number in lookupTable, built once when the class is first used. Each mask rotates a constant as
 * x >>> n | x << -n, and Java uses only the low five bits of the shift count.
 */
package com.prisarel.antibot;

// Case indices for switches over ProtocolState.
class ProtocolConstants3 {
    private static int maskB;
    private static int maskA;
    private static int maskC;
    private static int maskD;
    private static int maskE;
    static int[] lookupTable;

    static {
        ProtocolConstants3.maskA = (33554432 >>> 89 | 33554432 << -89) & ~0;
        ProtocolConstants3.maskB = 134217728 >>> 218 | 134217728 << -218;
        ProtocolConstants3.maskC = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        ProtocolConstants3.maskD = 4096 >>> 106 | 4096 << ~106 + 1;
        ProtocolConstants3.maskE = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        // Sized from ProtocolState.values() so every ordinal has a slot; unset slots read as zero.
        ProtocolConstants3.lookupTable = new int[ProtocolState.values().length];
        // Each store sits in its own try, so a constant missing at run time throws
        // NoSuchFieldError for that store only and the rest still run.
        try {
            ProtocolConstants3.lookupTable[ProtocolState.HANDSHAKE.ordinal()] = ProtocolConstants3.maskA;
        } catch (NoSuchFieldError e) {}
        try {
            ProtocolConstants3.lookupTable[ProtocolState.STATUS.ordinal()] = ProtocolConstants3.maskB;
        } catch (NoSuchFieldError e) {}
        try {
            ProtocolConstants3.lookupTable[ProtocolState.LOGIN.ordinal()] = ProtocolConstants3.maskC;
        } catch (NoSuchFieldError e) {}
        try {
            ProtocolConstants3.lookupTable[ProtocolState.CONFIGURATION.ordinal()] = ProtocolConstants3.maskD;
        } catch (NoSuchFieldError e) {}
        try {
            ProtocolConstants3.lookupTable[ProtocolState.PLAY.ordinal()] = ProtocolConstants3.maskE;
        } catch (NoSuchFieldError e) {}
    }
}
