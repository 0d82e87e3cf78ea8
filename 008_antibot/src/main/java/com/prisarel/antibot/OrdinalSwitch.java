/*
 * Builds, once in a static initializer, a lookup table from each OrdinalKind constant's ordinal to
 * a case number.
 */
package com.prisarel.antibot;

class OrdinalSwitch {
    /**
     * Reversing the sign bit gives 1 and reversing bit 30 gives 2, so SECOND maps to case 1, THIRD
     * to case 2, and every other constant stays 0.
     */
    private static final int signBit = Integer.reverse(Integer.MIN_VALUE);
    private static final int bit30 = Integer.reverse(0x40000000);
    // Case index for each OrdinalKind constant, indexed by its ordinal
    static int[] switchMap;

    static {
        switchMap = new int[OrdinalKind.values().length];
        // If a constant is absent at runtime, the NoSuchFieldError is swallowed, so that entry
        // stays 0 and class loading still succeeds.
        try {
            switchMap[OrdinalKind.SECOND.ordinal()] = signBit;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            switchMap[OrdinalKind.THIRD.ordinal()] = bit30;
        } catch (NoSuchFieldError ignored) {
        }
    }

    OrdinalSwitch() {
    }
}
