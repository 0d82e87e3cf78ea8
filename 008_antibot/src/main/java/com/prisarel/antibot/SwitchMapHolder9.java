/*
 * Fills the ordinal-indexed switch map for Mode held in EnumSwitchMaps6, giving PRIMARY, SECONDARY
 * and TERTIARY the case numbers set first in the offset fields. Each store catches
 * NoSuchFieldError, so a constant missing from Mode at run time leaves its slot at zero instead of
 * failing class load.
 */
package com.prisarel.antibot;

/**
 * Fills the switch map for {@link Mode} constants.
 */
class SwitchMapHolder9 {

    private static int defaultValue;
    static int[] switchMap;

    static {
        // Case numbers the switch map assigns to each constant
        EnumSwitchMaps6.switchOffsetA = Integer.reverse(Integer.MIN_VALUE);
        // 52 masks to 20, so 2^21 rotates to 2; the next line gives 3 and the first gives 1.
        EnumSwitchMaps6.switchOffsetB = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
        EnumSwitchMaps6.switchOffsetC = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        EnumSwitchMaps6.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            EnumSwitchMaps6.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = EnumSwitchMaps6.switchOffsetA;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps6.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = EnumSwitchMaps6.switchOffsetB;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps6.$SwitchMap$com$prisarel$antibot$Mode[Mode.TERTIARY.ordinal()] = EnumSwitchMaps6.switchOffsetC;
        } catch (NoSuchFieldError e) {}
    }

}
