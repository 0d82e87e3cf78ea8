package com.prisarel.antibot;

class SwitchMaps2 {

    static int[] ordinalMap;
    private static int ordinalA;
    private static int ordinalC;

    static {
        ModeSwitchMap.firstCase = Integer.reverse(Integer.MIN_VALUE);
        ModeSwitchMap.secondCase = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
        ModeSwitchMap.thirdCase = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = ModeSwitchMap.firstCase;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = ModeSwitchMap.secondCase;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.TERTIARY.ordinal()] = ModeSwitchMap.thirdCase;
        } catch (NoSuchFieldError e) {
        }
    }
}
