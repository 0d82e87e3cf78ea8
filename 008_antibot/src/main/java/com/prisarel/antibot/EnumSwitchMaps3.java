/*
 * Maps each AntiBotMode ordinal to a switch case number: PRIMARY to 1, SECONDARY to 2, any other
 * mode to 0; a constant missing at runtime is skipped.
 */
package com.prisarel.antibot;

class EnumSwitchMaps3 {
    static int[] modeOrdinals;
    private static int firstIndex;
    private static int secondIndex;

    static {
        firstIndex = Integer.reverse(Integer.MIN_VALUE);
        // 169 & 31 is 9, so 1024 >>> 9 is 2; the left shift by 23 overflows to 0, leaving 2.
        secondIndex = (1024 >>> 169 | 1024 << -169) & ~0;
        modeOrdinals = new int[AntiBotMode.values().length];
        try {
            modeOrdinals[AntiBotMode.PRIMARY.ordinal()] = firstIndex;
        } catch (NoSuchFieldError ignored) {}
        try {
            modeOrdinals[AntiBotMode.SECONDARY.ordinal()] = secondIndex;
        } catch (NoSuchFieldError ignored) {}
    }
}
