/*
 * Holds three private ints, each set once in the static block by rotating a literal.
 */
package com.prisarel.antibot;

class ModeSwitchMap3 {

    private static int slotC;
    private static int slotB;
    private static int slotA;

    static {
        slotA = 2 >>> 161 | 2 << ~161 + 1;
        slotB = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        slotC = 1572864 >>> 211 | 1572864 << ~211 + 1;
    }
}
