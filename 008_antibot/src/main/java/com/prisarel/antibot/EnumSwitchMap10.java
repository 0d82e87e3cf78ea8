/*
 * The static initializer fills the shared ModeSwitchCases table, mapping the FIRST and SECOND
 * SwitchMode ordinals to computed case numbers in a new array sized by the enum.
 */
package com.prisarel.antibot;

class EnumSwitchMap10 {
    private static int mode;
    static int[] switchMap;
    private static int masked;

    static {
        // Reversing the bits of Integer.MIN_VALUE moves its only set bit to bit 0, giving 1. The
        // next line likewise gives 2.
        ModeSwitchCases.modeCase1 = Integer.reverse(Integer.MIN_VALUE);
        ModeSwitchCases.modeCase2 = Integer.reverse(1073741824);
        ModeSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchMode = new int[SwitchMode.values().length];
        try {
            // A constant missing at run time raises NoSuchFieldError, which is ignored and leaves
            // that slot zero.
            ModeSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.FIRST.ordinal()] = ModeSwitchCases.modeCase1;
        } catch (NoSuchFieldError e) {}
        try {
            ModeSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.SECOND.ordinal()] = ModeSwitchCases.modeCase2;
        } catch (NoSuchFieldError e) {}
    }
}
