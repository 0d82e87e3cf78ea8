/*
 * Fills ActionSwitchMap's ModeType table once, when this class loads: PRIMARY's ordinal maps to 1,
 * SECONDARY's to 2, and any other slot stays 0.
 */
package com.prisarel.antibot;

class ModeSwitchMap5 {

    private static int mask;

    // Fills the switch table kept in ActionSwitchMap.
    static {
        ActionSwitchMap.valueA = 1;
        ActionSwitchMap.valueB = 2;
        // Sized by the constant count so each ordinal is in bounds; a missing constant is skipped
        // via the caught NoSuchFieldError.
        ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ModeType = new int[ModeType.values().length];
        try {
            ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ModeType[ModeType.PRIMARY.ordinal()] = ActionSwitchMap.valueA;
        } catch (NoSuchFieldError e) {
        }
        try {
            ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ModeType[ModeType.SECONDARY.ordinal()] = ActionSwitchMap.valueB;
        } catch (NoSuchFieldError e) {
        }
    }
}
