package com.prisarel.antibot;

class EnumSwitchMaps {
    private static int flagB;
    static int[] switchMap;
    private static int flagA;

    // Fills the lookup table used by switches over Mode.
    static {
        EnumSwitchMap2.firstSlot = 2 >>> 161;
        EnumSwitchMap2.secondSlot = 128 >>> 70;
        EnumSwitchMap2.thirdSlot = 1572864 >>> 211;
        EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = EnumSwitchMap2.firstSlot;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = EnumSwitchMap2.secondSlot;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = EnumSwitchMap2.thirdSlot;
        } catch (NoSuchFieldError e) {}
    }
}
