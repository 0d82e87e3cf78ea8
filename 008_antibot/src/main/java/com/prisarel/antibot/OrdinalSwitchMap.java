/*
 * On class initialization, sets two case codes in EnumSwitchMapper and fills its table, which maps
 * SwitchedKind ordinals to those codes.
 */
package com.prisarel.antibot;

class OrdinalSwitchMap {

    private static int secondBit;

    static int[] ordinalMap;

    private static int lowBit;

    // Fills the switch table that maps SwitchedKind ordinals to case numbers
    static {
        // Integer.reverse(Integer.MIN_VALUE) is 1 and reversing half of it gives 2, so codeA is 1
        // and codeB is 2.
        EnumSwitchMapper.codeA = Integer.reverse(Integer.MIN_VALUE);
        EnumSwitchMapper.codeB = Integer.reverse(Integer.MIN_VALUE >>> 1);
        EnumSwitchMapper.$SwitchMap$com$prisarel$antibot$SwitchedKind = new int[SwitchedKind.values().length];
        try {
            // Each slot has its own try, so a constant missing at run time leaves only that slot
            // at 0.
            EnumSwitchMapper.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.PRIMARY.ordinal()] = EnumSwitchMapper.codeA;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMapper.$SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SECONDARY.ordinal()] = EnumSwitchMapper.codeB;
        } catch (NoSuchFieldError e) {}
    }
}
