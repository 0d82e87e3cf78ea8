/*
 * Builds, once at class load, a table that maps each ConnectionState ordinal to a fixed case
 * number, and switches read lookupTable by ordinal. Any ordinal that gets no entry stays zero.
 */
package com.prisarel.antibot;

// Case indices for switches over ConnectionState.
class ConnectionStateConstants {
    private static int stateMaskC;
    private static int stateMaskB;
    private static int stateMaskA;
    static int[] lookupTable;

    static {
        // Each value has the rotate form x >>> n | x << -n, because ~n + 1 equals -n and Java
        // keeps only the low five bits of an int shift count.
        ConnectionStateConstants.stateMaskA = 2 >>> 161 | 2 << ~161 + 1;
        ConnectionStateConstants.stateMaskB = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        ConnectionStateConstants.stateMaskC = 1572864 >>> 211 | 1572864 << ~211 + 1;
        ConnectionStateConstants.lookupTable = new int[ConnectionState.values().length];
        // Catching NoSuchFieldError lets the table still build when a constant is absent from the
        // ConnectionState loaded at run time; that slot then stays zero.
        try {
            ConnectionStateConstants.lookupTable[ConnectionState.CONNECTING.ordinal()] = ConnectionStateConstants.stateMaskA;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionStateConstants.lookupTable[ConnectionState.CONNECTED.ordinal()] = ConnectionStateConstants.stateMaskB;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionStateConstants.lookupTable[ConnectionState.DISCONNECTED.ordinal()] = ConnectionStateConstants.stateMaskC;
        } catch (NoSuchFieldError e) {}
    }
}
