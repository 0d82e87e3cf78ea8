/*
 * Fills FlagHolder's switch table for SwitchMode in a static initializer. Each constant's ordinal
 * slot gets a value computed from shifts, so FIRST maps to 1 and SECOND maps to 2.
 */
package com.prisarel.antibot;

class ConstantHolder {
    private static int enabledFlag;
    static int[] ordinalMap;
    private static int disabledFlag;

    static {
        // Java masks int shift counts to five bits. Here ~20+1 is -20, which shifts left by 12 and
        // pushes the single bit past bit 31, giving 0. So limit is just 1048576>>>20 = 1.
        FlagHolder.limit = 1048576 >>> 20 | 1048576 << ~20 + 1;
        // 41 masks to a shift of 9, giving 2. -41 masks to a left shift of 23, which overflows to
        // 0. So mask is 2.
        FlagHolder.mask = (1024 >>> 41 | 1024 << -41) & ~0;
        // The table is indexed by ordinal and sized to the number of SwitchMode constants.
        FlagHolder.$SwitchMap$com$prisarel$antibot$SwitchMode = new int[SwitchMode.values().length];
        try {
            // NoSuchFieldError is caught so that a missing constant leaves its slot at 0 instead
            // of failing class initialization.
            FlagHolder.$SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.FIRST.ordinal()] = FlagHolder.limit;
        } catch (NoSuchFieldError e) {}
        try {
            FlagHolder.$SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.SECOND.ordinal()] = FlagHolder.mask;
        } catch (NoSuchFieldError e) {}
    }
}
