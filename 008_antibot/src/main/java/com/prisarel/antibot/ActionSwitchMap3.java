/*
 * Static initializer that builds ActionSwitch's ordinal-indexed table for Action, storing a
 * computed value at the slots of FIRST and SECOND.
 */
package com.prisarel.antibot;

class ActionSwitchMap3 {
    private static int secondValue;
    private static int firstValue;

    static {
        ActionSwitch.firstValue = Integer.reverse(Integer.MIN_VALUE);
        ActionSwitch.secondValue = 128 >>> 198 | 128 << ~198 + 1;
        ActionSwitch.$SwitchMap$com$prisarel$antibot$Action = new int[Action.values().length];
        try {
            // A NoSuchFieldError for a missing constant is swallowed, leaving that slot at its
            // default 0.
            ActionSwitch.$SwitchMap$com$prisarel$antibot$Action[Action.FIRST.ordinal()] = ActionSwitch.firstValue;
        } catch (NoSuchFieldError e) {}
        try {
            ActionSwitch.$SwitchMap$com$prisarel$antibot$Action[Action.SECOND.ordinal()] = ActionSwitch.secondValue;
        } catch (NoSuchFieldError e) {}
    }
}
