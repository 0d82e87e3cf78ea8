/*
 * A static initializer fills EnumSwitchCases' switch table, mapping each SwitchedKind constant's
 * ordinal to a case number from one to four.
 */
package com.prisarel.antibot;

class EnumSwitchMap12 {
    static int[] switchMap;
    private static int caseTwo;
    private static int caseThree;
    private static int caseFour;

    static {
        // the four case values evaluate to 1, 2, 3 and 4
        EnumSwitchCases.caseOne = Integer.reverse(Integer.MIN_VALUE);
        // Java takes int shift distances mod 32, so 128>>>70 is 128>>>6, which is 2. 128<<-70 is
        // 128<<26, which overflows to 0, so the result is 2.
        EnumSwitchCases.caseTwo = 128 >>> 70 | 128 << -70;
        EnumSwitchCases.caseThree = Integer.reverse(-1073741824);
        EnumSwitchCases.caseFour = Integer.reverse(536870912);
        // The table has one slot per SwitchedKind constant, and any slot left unset stays 0, which
        // matches none of the four cases.
        EnumSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchedKind = new int[SwitchedKind.values().length];
        try {
            EnumSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.FIRST.ordinal()] = EnumSwitchCases.caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SECOND.ordinal()] = EnumSwitchCases.caseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.THIRD.ordinal()] = EnumSwitchCases.caseThree;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.FOURTH.ordinal()] = EnumSwitchCases.caseFour;
        } catch (NoSuchFieldError e) {}
    }
}
