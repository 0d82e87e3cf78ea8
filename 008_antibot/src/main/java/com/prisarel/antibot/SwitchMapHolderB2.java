/*
 * Fills a table indexed by State ordinal that maps PENDING, ACTIVE and DONE to 1, 2 and 3, while
 * other ordinals keep 0.
 */
package com.prisarel.antibot;

class SwitchMapHolderB2 {

    static int switchKeys[];

    private static int slotA;
    private static int slotB;
    private static int slotC;

    static {
        // Java masks shift distances to five bits, so 161 becomes a right shift of 1, giving 1,
        // and the left shift by 31 overflows to 0.
        StateSwitchMap.slotA = 2 >>> 161 | 2 << ~161 + 1;
        StateSwitchMap.slotB = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        // 1572864 is 3 times 2^19, and 211 masks to a right shift of 19, giving 3.
        StateSwitchMap.slotC = 1572864 >>> 211 | 1572864 << ~211 + 1;
        StateSwitchMap.$SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
        try {
            // A NoSuchFieldError here skips only this entry.
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$State[State.PENDING.ordinal()] = StateSwitchMap.slotA;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$State[State.ACTIVE.ordinal()] = StateSwitchMap.slotB;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$State[State.DONE.ordinal()] = StateSwitchMap.slotC;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }

}
