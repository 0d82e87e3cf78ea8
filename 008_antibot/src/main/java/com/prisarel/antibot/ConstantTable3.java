/*
 * Fills SwitchMapHolder21's case numbers and its TwoWayMode ordinal-to-case table when this class
 * initializes.
 */
package com.prisarel.antibot;

class ConstantTable3 {
    static {
        // Case numbers and ordinal lookup table used by an enum switch
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        // Integer.reverse moves bit 30 of 1073741824 to bit 1, so CODE_B is 2; CODE_A rotates
        // 262144 right by 18, giving 1.
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
        SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$TwoWayMode = new int[TwoWayMode.values().length];
        // A missing enum constant throws NoSuchFieldError, which is caught so its slot stays 0.
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$TwoWayMode[TwoWayMode.CASE_ONE.ordinal()] = SwitchMapHolder21.CODE_A;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$TwoWayMode[TwoWayMode.CASE_TWO.ordinal()] = SwitchMapHolder21.CODE_B;
        } catch (NoSuchFieldError e) {}
    }

    private static int flag;
    static int[] table;
}
