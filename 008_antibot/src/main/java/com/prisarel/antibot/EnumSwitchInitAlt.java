/*
 * Fills ActionSwitchMap's ActionType table with VERIFY as 1 and WHITELIST as 2; every other
 * constant reads 0.
 */
package com.prisarel.antibot;

class EnumSwitchInitAlt {



    // Fills the ordinal lookup table used by switches over ActionType
    static {
        ActionSwitchMap.reversedMinValue = Integer.reverse(Integer.MIN_VALUE);

        // Bit 10 rotated left by 23 wraps to bit 1, giving 2.
        ActionSwitchMap.maskBit10 = Integer.rotateLeft(Integer.MIN_VALUE >>> 21, 23) & ~0;

        ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionType = new int[ActionType.values().length];
        // A constant missing at run time throws NoSuchFieldError, and its slot keeps 0.
        try {
            ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.VERIFY.ordinal()] = ActionSwitchMap.reversedMinValue;
        } catch (NoSuchFieldError e) {}
        try {
            ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.WHITELIST.ordinal()] = ActionSwitchMap.maskBit10;
        } catch (NoSuchFieldError e) {}
    }

    private static int shiftMask;

}
