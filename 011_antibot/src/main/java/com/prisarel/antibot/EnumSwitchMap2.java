/*
 * Fills a lookup array indexed by CheckMode ordinal, giving FIRST case number 1 and SECOND case
 * number 2.
 */
package com.prisarel.antibot;

class EnumSwitchMap2 {
    private static int firstValue = Integer.reverse(-2147483648);
    private static int secondValue = Integer.reverse(1073741824);
    // Maps CheckMode ordinals to the case numbers used by switch statements
    static final int[] $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];

    static {
        // Each store has its own try, so a constant missing at run time leaves its slot at 0,
        // which matches no case.
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FIRST.ordinal()] = firstValue;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECOND.ordinal()] = secondValue;
        } catch (NoSuchFieldError e) {}
    }
}
