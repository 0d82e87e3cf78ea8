/*
 * Builds a table from CheckMode ordinals to switch case numbers once, at class load. A missing
 * enum constant is skipped, which leaves its slot at 0.
 */
package com.prisarel.antibot;

class EnumSwitchMap4 {

    /**
     * This evaluates to 1. Shift counts are taken mod 32, so 4096 >>> 12 gives 1 and 4096 << 20
     * overflows to 0.
     */
    private static int packedIntA = (0b0001_0000_0000_0000 >>> 76 | 0b0001_0000_0000_0000 << ~76 + 1) & -1;
    /**
     * Reversing the bits of 1 << 30 gives 2.
     */
    private static int packedIntB = Integer.reverse(0b01000000_00000000_00000000_00000000);

    // Maps CheckMode ordinals to the case labels used by switch statements
    static final int[] $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];

    static {
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = packedIntA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = packedIntB;
        } catch (NoSuchFieldError e) {}
    }

}
