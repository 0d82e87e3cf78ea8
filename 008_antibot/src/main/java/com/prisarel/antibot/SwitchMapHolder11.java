/*
 * Sets SwitchCaseValues' case numbers, 1 to 3 for ThreeWayMode and 1 to 7 for SevenWayMode. It
 * builds one table per enum that maps each constant's ordinal to its case number, so a switch on
 * either enum can look up its branch. Tables are sized from values().length, so any constant not
 * listed keeps slot 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder11 {
    static {
        // Case numbers and ordinal lookup tables used by enum switches
        SwitchCaseValues.threeWayFirst = Integer.reverse(Integer.MIN_VALUE);
        // A shift by -31 is a shift by 1, since int shift counts use only the low five bits, so
        // this value is 2.
        SwitchCaseValues.threeWaySecond = 1 >>> 31 | 1 << -31;
        SwitchCaseValues.threeWayThird = Integer.reverse(-1073741824);
        // 74 reduces to 10 and -74 to 22, so 1024 >>> 10 is 1 while 1024 << 22 overflows to 0,
        // leaving 1.
        SwitchCaseValues.sevenWayFirst = 1024 >>> 74 | 1024 << ~74 + 1;
        SwitchCaseValues.sevenWaySecond = 16 >>> 227 | 16 << ~227 + 1;
        SwitchCaseValues.sevenWayThird = Integer.reverse(-1073741824);
        SwitchCaseValues.sevenWayFourth = Integer.reverse(536870912);
        // -1610612736 has bits 31 and 29 set; reversed, they become bits 0 and 2, giving 5.
        SwitchCaseValues.sevenWayFifth = Integer.reverse(-1610612736);
        // 25165824 is 3 times 2 to the 23rd; shifted right by 22 it is 6, and the left shift by 10
        // falls out of the int.
        SwitchCaseValues.sevenWaySixth = (25165824 >>> 22 | 25165824 << -22) & ~0;
        SwitchCaseValues.sevenWaySeventh = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
        SwitchCaseValues.$SwitchMap$com$prisarel$antibot$ThreeWayMode = new int[ThreeWayMode.values().length];
        // Each assignment sits in its own try, so a NoSuchFieldError for one removed constant does
        // not skip the rest.
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$ThreeWayMode[ThreeWayMode.CASE_ONE.ordinal()] = SwitchCaseValues.threeWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$ThreeWayMode[ThreeWayMode.CASE_TWO.ordinal()] = SwitchCaseValues.threeWaySecond;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$ThreeWayMode[ThreeWayMode.CASE_THREE.ordinal()] = SwitchCaseValues.threeWayThird;
        } catch (NoSuchFieldError e) {}
        SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode = new int[SevenWayMode.values().length];
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_ONE.ordinal()] = SwitchCaseValues.sevenWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_TWO.ordinal()] = SwitchCaseValues.sevenWaySecond;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_THREE.ordinal()] = SwitchCaseValues.sevenWayThird;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_FOUR.ordinal()] = SwitchCaseValues.sevenWayFourth;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_FIVE.ordinal()] = SwitchCaseValues.sevenWayFifth;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_SIX.ordinal()] = SwitchCaseValues.sevenWaySixth;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchCaseValues.$SwitchMap$com$prisarel$antibot$SevenWayMode[SevenWayMode.CASE_SEVEN.ordinal()] = SwitchCaseValues.sevenWaySeventh;
        } catch (NoSuchFieldError e) {}
    }

    private static int maskA;
    private static int maskC;
    private static int maskD;
    private static int maskE;
    private static int maskG;
    private static int maskH;
    static int[] table;
    private static int maskJ;
    private static int maskI;
}
