package com.prisarel.antibot;

// Maps the ordinals of SwitchedEnum to the case indices of a switch over it.
class EnumSwitchMap7 {

    static final int[] switchMap;
    private static int firstCaseIndex = 128 >>> 39 | 128 << -39; // 1
    private static int secondCaseIndex = (131072 >>> 112 | 131072 << ~112 + 1) & ~0; // 2

    static {
        switchMap = new int[SwitchedEnum.values().length];
        // Each slot is guarded, so a constant absent from SwitchedEnum at runtime leaves its slot
        // 0 instead of failing class initialisation.
        try {
            switchMap[SwitchedEnum.FIRST_CASE.ordinal()] = firstCaseIndex;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[SwitchedEnum.SECOND_CASE.ordinal()] = secondCaseIndex;
        } catch (NoSuchFieldError e) {}
    }
}
