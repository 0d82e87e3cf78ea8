package com.prisarel.antibot;

class BitFlags4 {
    private static int fiveWayFourthIndex;
    private static int fourWayThirdIndex;
    private static int triStateSecondIndex;
    static int[] fourWayCases;
    static int[] fiveWayCases;
    private static int triModeFirstIndex;
    static int[] triStateCases;
    static int[] triModeCases;
    private static int fourWaySecondIndex;
    private static int triModeSecondIndex;
    private static int fiveWayFirstIndex;
    private static int triModeThirdIndex;
    private static int fiveWayThirdIndex;
    private static int fiveWayFifthIndex;
    private static int fiveWaySecondIndex;
    private static int fourWayFirstIndex;
    private static int fourWayFourthIndex;
    private static int triStateThirdIndex;

    // Fills the case numbers and ordinal tables used by switches over the option enums.
    static {
        // Each `a >>> n | a << -n` is a 32-bit rotate right, with shift counts taken mod 32.
        // Example: 536870912 is 2^29 and 189 mod 32 is 29, so this yields 1. Every value set below
        // comes out as 1, 2, 3 and so on, in constant order.
        SwitchCaseIndices.triStateFirst = 536870912 >>> 189 | 536870912 << ~189 + 1;
        SwitchCaseIndices.triStateSecond = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        // Integer.reverse mirrors the bits. Bit 31 becomes 1, bit 30 becomes 2, and bits 31 and 30
        // together (-1073741824) become 3.
        SwitchCaseIndices.triStateThird = Integer.reverse(-1073741824);
        SwitchCaseIndices.fiveWayFirst = Integer.reverse(Integer.MIN_VALUE);
        SwitchCaseIndices.fiveWaySecond = Integer.reverse(1073741824);
        SwitchCaseIndices.fiveWayThird = (100663296 >>> 249 | 100663296 << -249) & ~0;
        SwitchCaseIndices.fiveWayFourth = 1073741824 >>> 156 | 1073741824 << ~156 + 1;
        SwitchCaseIndices.fiveWayFifth = Integer.reverse(-1610612736);
        SwitchCaseIndices.triModeFirst = Integer.reverse(Integer.MIN_VALUE);
        SwitchCaseIndices.triModeSecond = Integer.reverse(1073741824);
        SwitchCaseIndices.triModeThird = 50331648 >>> 88 | 50331648 << -88;
        SwitchCaseIndices.fourWayFirst = Integer.reverse(Integer.MIN_VALUE);
        SwitchCaseIndices.fourWaySecond = 65536 >>> 143 | 65536 << -143;
        SwitchCaseIndices.fourWayThird = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        SwitchCaseIndices.fourWayFourth = 512 >>> 71 | 512 << ~71 + 1;
        // The array is sized from the enum at runtime, and its entries start at 0. Case numbers
        // therefore begin at 1, so 0 can stay "no case".
        SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateOption = new int[TriStateOption.values().length];
        // If a constant is missing at runtime, its entry stays 0 and the switch falls to its
        // default branch instead of failing class initialisation.
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateOption[TriStateOption.FIRST.ordinal()] = SwitchCaseIndices.triStateFirst;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateOption[TriStateOption.SECOND.ordinal()] = SwitchCaseIndices.triStateSecond;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateOption[TriStateOption.THIRD.ordinal()] = SwitchCaseIndices.triStateThird;
        } catch (NoSuchFieldError ignored) {}
        SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption = new int[FiveWayOption.values().length];
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption[FiveWayOption.FIRST.ordinal()] = SwitchCaseIndices.fiveWayFirst;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption[FiveWayOption.SECOND.ordinal()] = SwitchCaseIndices.fiveWaySecond;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption[FiveWayOption.THIRD.ordinal()] = SwitchCaseIndices.fiveWayThird;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption[FiveWayOption.FOURTH.ordinal()] = SwitchCaseIndices.fiveWayFourth;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FiveWayOption[FiveWayOption.FIFTH.ordinal()] = SwitchCaseIndices.fiveWayFifth;
        } catch (NoSuchFieldError ignored) {}
        SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateMode = new int[TriStateMode.values().length];
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateMode[TriStateMode.FIRST.ordinal()] = SwitchCaseIndices.triModeFirst;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateMode[TriStateMode.SECOND.ordinal()] = SwitchCaseIndices.triModeSecond;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$TriStateMode[TriStateMode.THIRD.ordinal()] = SwitchCaseIndices.triModeThird;
        } catch (NoSuchFieldError ignored) {}
        SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FourWayOption = new int[FourWayOption.values().length];
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FourWayOption[FourWayOption.FIRST.ordinal()] = SwitchCaseIndices.fourWayFirst;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FourWayOption[FourWayOption.SECOND.ordinal()] = SwitchCaseIndices.fourWaySecond;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FourWayOption[FourWayOption.THIRD.ordinal()] = SwitchCaseIndices.fourWayThird;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchCaseIndices.$SwitchMap$com$prisarel$antibot$FourWayOption[FourWayOption.FOURTH.ordinal()] = SwitchCaseIndices.fourWayFourth;
        } catch (NoSuchFieldError ignored) {}
    }
}
