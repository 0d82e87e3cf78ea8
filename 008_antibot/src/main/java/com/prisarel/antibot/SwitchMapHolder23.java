/*
 * Builds once, at class load, an array indexed by SwitchedMode ordinal that maps PRIMARY and
 * SECONDARY to fixed case numbers.
 */
package com.prisarel.antibot;

class SwitchMapHolder23 {

    private static int primaryCase;
    static int[] switchMap;
    private static int secondaryCase;

    static {
        // 262144 >>> 18 is 1, and the left shift by -18 (14 bits) overflows to 0, so primaryCase
        // is 1.
        primaryCase = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        // Reversing bit 30 lands on bit 1, giving 2.
        secondaryCase = Integer.reverse(1073741824);
        switchMap = new int[SwitchedMode.values().length];
        // A missing constant leaves its slot at 0 instead of failing class initialization.
        try {
            switchMap[SwitchedMode.PRIMARY.ordinal()] = primaryCase;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime
        }
        try {
            switchMap[SwitchedMode.SECONDARY.ordinal()] = secondaryCase;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime
        }
    }

}
