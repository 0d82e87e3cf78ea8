/*
 * Fills the switch map that turns Phase constants into the case numbers of a switch statement;
 * each constant gets its case number by the ordinal of its slot. The other static fields are not
 * touched here.
 */
package com.prisarel.antibot;

class BitMaskTable2 {

    static int[] reversedMasks;

    private static int cacheIndex = 0;

    private static int reversedMinValue;
    private static int reversedMaxHalfValue;

    // fills the switch table for Phase with the case numbers 1 to 4
    static {
        SwitchOrdinals.first = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances are taken modulo 32, so 70 acts as 6 and -70 as 26: 128 >>> 6 is 2, and
        // 128 << 26 overflows to 0, giving 2.
        SwitchOrdinals.second = 128 >>> 70 | 128 << -70;
        SwitchOrdinals.third = Integer.reverse(-1073741824);
        SwitchOrdinals.fourth = Integer.reverse(536870912);
        SwitchOrdinals.switchMap = new int[Phase.values().length];
        // Each constant is looked up in its own try, so a constant missing at run time leaves its
        // slot at 0 while the others are still filled.
        try {
            SwitchOrdinals.switchMap[Phase.PRIMARY.ordinal()] = SwitchOrdinals.first;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchOrdinals.switchMap[Phase.SECONDARY.ordinal()] = SwitchOrdinals.second;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchOrdinals.switchMap[Phase.TERTIARY.ordinal()] = SwitchOrdinals.third;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchOrdinals.switchMap[Phase.QUATERNARY.ordinal()] = SwitchOrdinals.fourth;
        } catch (NoSuchFieldError e) {}
    }

}
