/*
 * Builds an int array indexed by MaskMode ordinal at class load, filling the SECOND and FIRST
 * slots; any other constant maps to 0.
 */
package com.prisarel.antibot;

// Switch table mapping MaskMode ordinals to case indices.
class ModeMaskHolder {
    private static int maskA;
    private static int shiftB;
    static int[] indexMap;

    ModeMaskHolder() {
    }

    static {
        maskA = 1048576 >>> 20 | 1048576 << ~20 + 1;
        // The trailing & ~0 keeps every bit and leaves the value unchanged.
        shiftB = (1024 >>> 41 | 1024 << -41) & ~0;
        indexMap = new int[MaskMode.values().length];
        try {
            indexMap[MaskMode.SECOND.ordinal()] = maskA;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexMap[MaskMode.FIRST.ordinal()] = shiftB;
        } catch (NoSuchFieldError e) {
        }
    }
}
