/*
 * Fills an int array with one slot per FlagMode constant once, at class load; only SECOND, THIRD
 * and FOURTH are set, and every other slot stays 0.
 */
package com.prisarel.antibot;

// Switch table mapping FlagMode ordinals to case indices.
class ModeFlagsHolder {
    private static int modeA;
    private static int modeB;
    private static int modeC;
    static int[] modeMap;

    ModeFlagsHolder() {
    }

    static {
        modeA = 2 >>> 161 | 2 << ~161 + 1;
        modeB = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        modeC = 1572864 >>> 211 | 1572864 << ~211 + 1;
        modeMap = new int[FlagMode.values().length];
        // Each store has its own try, so one missing constant does not skip the stores after it.
        try {
            modeMap[FlagMode.SECOND.ordinal()] = modeA;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeMap[FlagMode.THIRD.ordinal()] = modeB;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeMap[FlagMode.FOURTH.ordinal()] = modeC;
        } catch (NoSuchFieldError e) {
        }
    }
}
