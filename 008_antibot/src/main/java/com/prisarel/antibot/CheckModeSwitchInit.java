/*
 * Fills CheckModeSwitch's lookup table, sized to the number of CheckMode constants, so that the
 * ordinals of PRIMARY, SECONDARY and TERTIARY map to case numbers 1, 2 and 3; any other ordinal
 * keeps the default 0.
 */
package com.prisarel.antibot;

class CheckModeSwitchInit {
    private static int spareB;
    private static int spareC;

    static {
        CheckModeSwitch.switchOffsetA = 1;
        CheckModeSwitch.switchOffsetB = 2;
        CheckModeSwitch.switchOffsetC = 3;
        CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
        // Each store sits in its own try block, so a constant missing at run time raises
        // NoSuchFieldError and only that entry is skipped.
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = CheckModeSwitch.switchOffsetA;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = CheckModeSwitch.switchOffsetB;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.TERTIARY.ordinal()] = CheckModeSwitch.switchOffsetC;
        } catch (NoSuchFieldError e) {}
    }
}
