/*
 * Maps Enum2 ordinals to switch case numbers, A to 1 and B to 2, with other constants left 0; a
 * missing constant is skipped through NoSuchFieldError.
 */
package com.prisarel.antibot;

class EnumSwitchMap3 {

    static final int[] $SwitchMap$com$prisarel$antibot$Enum2;
    private static int secondIndex;
    private static int firstIndex = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Shift counts mask to 23 and 9: 2^24>>>23 is 2 and 2^24<<9 overflows to 0, so this is 2.
        secondIndex = 16777216 >>> 23 | 16777216 << -23;
        $SwitchMap$com$prisarel$antibot$Enum2 = new int[Enum2.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Enum2[Enum2.A.ordinal()] = firstIndex;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Enum2[Enum2.B.ordinal()] = secondIndex;
        } catch (NoSuchFieldError e) {}
    }
}
