/*
 * Maps each FlagType constant's ordinal to a case number from 1 to 3 in EnumSwitchMap2 when the
 * class loads.
 */
package com.prisarel.antibot;

class FlagConstants {

    // Fills the switch-map table used when switching over FlagType
    static {
        EnumSwitchMap2.firstSlot = 1;
        EnumSwitchMap2.secondSlot = 2;
        EnumSwitchMap2.thirdSlot = 3;
        // The length follows the runtime enum, so every ordinal is in bounds, and any slot left
        // unset reads 0.
        EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$FlagType = new int[FlagType.values().length];
        try {
            // Each assignment has its own try, so a FlagType constant missing at runtime skips
            // only its own slot.
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$FlagType[FlagType.FIRST.ordinal()] = EnumSwitchMap2.firstSlot;
        } catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$FlagType[FlagType.SECOND.ordinal()] = EnumSwitchMap2.secondSlot;
        } catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$FlagType[FlagType.THIRD.ordinal()] = EnumSwitchMap2.thirdSlot;
        } catch (NoSuchFieldError e) {
        }
    }

    static int[] OFFSETS;
    private static int flagValue;
}
