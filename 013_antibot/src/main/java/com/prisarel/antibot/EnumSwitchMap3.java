/*
 * Builds a table indexed by Mode ordinal holding switch case numbers: PRIMARY maps to 1 and
 * SECONDARY to 2, while a constant missing at run time leaves its slot at 0.
 */
package com.prisarel.antibot;

// maps enum ordinals to switch case labels
class EnumSwitchMap3 {
    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int firstValue = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Shift counts use their low five bits, so this rotates 8 right by 2: 8 >>> 2 is 2 and 8 << 30
     * overflows to 0, giving 2.
     */
    private static int secondValue = (8 >>> 66 | 8 << -66) & ~0;

    static {
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = firstValue;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = secondValue;
        } catch (NoSuchFieldError e) {}
    }
}
