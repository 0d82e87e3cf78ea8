/*
 * The static initializer sets FlagHolder's limit and mask, then stores them in the Mode ordinal
 * lookup for PRIMARY and SECONDARY.
 */
package com.prisarel.antibot;

class SwitchMapHolder20 {
    static int[] ordinalMap;

    static {
        // 1048576 >>> 20 is 1. Shifting left by -20 uses a distance of 12, which overflows to 0,
        // so limit is 1.
        FlagHolder.limit = 1048576 >>> 20 | 1048576 << ~20 + 1;
        // 1024 >>> 41 shifts by 9, giving 2. The left shift by 23 overflows to 0, so mask is 2.
        FlagHolder.mask = (1024 >>> 41 | 1024 << -41) & ~0;
        // ordinal lookup used by switch statements over Mode
        FlagHolder.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        // A swallowed NoSuchFieldError leaves that slot at zero.
        try {
            FlagHolder.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = FlagHolder.limit;
        } catch (NoSuchFieldError e) {
        }
        try {
            FlagHolder.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = FlagHolder.mask;
        } catch (NoSuchFieldError e) {
        }
    }
}
