/*
 * A static initializer fills the ordinal-to-case table in SwitchCases for SwitchTarget. It maps
 * FIRST to case 1 and SECOND to case 2. Each assignment catches NoSuchFieldError, so a constant
 * that is missing at run time leaves its slot at 0.
 */
package com.prisarel.antibot;

class SwitchTargetSwitchMap {

    static int[] table;

    private static int flagB;
    private static int flagA;

    static {
        SwitchCases.firstCode = Integer.reverse(Integer.MIN_VALUE); // evaluates to 1
        SwitchCases.secondCode = Integer.reverse(1073741824); // evaluates to 2
        // The array is sized from values().length, so any ordinal not assigned below stays 0.
        SwitchCases.$SwitchMap$com$prisarel$antibot$SwitchTarget = new int[SwitchTarget.values().length];
        try {
            SwitchCases.$SwitchMap$com$prisarel$antibot$SwitchTarget[SwitchTarget.FIRST.ordinal()] = SwitchCases.firstCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCases.$SwitchMap$com$prisarel$antibot$SwitchTarget[SwitchTarget.SECOND.ordinal()] = SwitchCases.secondCode;
        } catch (NoSuchFieldError ignored) {}
    }
}
