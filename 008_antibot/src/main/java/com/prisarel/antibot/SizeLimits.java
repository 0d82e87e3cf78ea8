/*
 * Builds a table indexed by Mode ordinal, filling the SECONDARY and PRIMARY slots from values
 * computed once; other slots stay zero.
 */
package com.prisarel.antibot;

class SizeLimits {

    private static int mask;

    static int[] lookupTable;

    private static int limit;

    static {
        // x >>> n | x << -n rotates x right by n mod 32 bits.
        limit = 1048576 >>> 0x14 | 1048576 << ~0x14 + 1;
        mask = (1024 >>> 0x29 | 1024 << -41) & ~0;
        lookupTable = new int[Mode.values().length];
        try {
            lookupTable[Mode.SECONDARY.ordinal()] = limit;
        } catch (NoSuchFieldError e) {}
        try {
            lookupTable[Mode.PRIMARY.ordinal()] = mask;
        } catch (NoSuchFieldError e) {}
    }
}
