/*
 * Follows the same pattern for Mode: lookupTable is sized to Mode.values() and, at class load,
 * gets case numbers for PRIMARY and SECONDARY; any other ordinal stays zero.
 */
package com.prisarel.antibot;

// Case indices for switches over Mode.
class ModeConstants {
    private static int maskB;
    static int[] lookupTable;
    private static int maskA;

    static {
        ModeConstants.maskA = 1048576 >>> 20 | 1048576 << ~20 + 1;
        // Uses -41 directly where the others write ~41 + 1, which is the same value; & ~0 leaves
        // every bit unchanged.
        ModeConstants.maskB = (1024 >>> 41 | 1024 << -41) & ~0;
        ModeConstants.lookupTable = new int[Mode.values().length];
        try {
            ModeConstants.lookupTable[Mode.PRIMARY.ordinal()] = ModeConstants.maskA;
        } catch (NoSuchFieldError e) {}
        try {
            ModeConstants.lookupTable[Mode.SECONDARY.ordinal()] = ModeConstants.maskB;
        } catch (NoSuchFieldError e) {}
    }
}
