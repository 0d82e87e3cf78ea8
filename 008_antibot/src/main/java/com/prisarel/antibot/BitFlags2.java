/*
 * Static initializer that computes five int values and stores them in CheckModeSwitch's table at
 * the ordinals of CheckMode's FIRST through FIFTH.
 */
package com.prisarel.antibot;

class BitFlags2 {
    private static int bitB;
    private static int bitA;
    private static int bitC;
    private static int bitD;
    private static int bitE;
    static int[] table;

    static {
        // Each value is x rotated right by n, written as x >>> n | x << -n, where ~n + 1 equals -n
        // and int shift distances are taken modulo 32; & ~0 keeps every bit and changes nothing.
        CheckModeSwitch.bitA = (33554432 >>> 89 | 33554432 << -89) & ~0;
        CheckModeSwitch.bitB = 134217728 >>> 218 | 134217728 << -218;
        CheckModeSwitch.bitC = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        CheckModeSwitch.bitD = 4096 >>> 106 | 4096 << ~106 + 1;
        CheckModeSwitch.bitE = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        // Sizing the table by CheckMode.values() keeps every ordinal in range.
        CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
        try {
            // Each store is guarded on its own, so a constant missing at run time leaves only its
            // slot at 0.
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FIRST.ordinal()] = CheckModeSwitch.bitA;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECOND.ordinal()] = CheckModeSwitch.bitB;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.THIRD.ordinal()] = CheckModeSwitch.bitC;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FOURTH.ordinal()] = CheckModeSwitch.bitD;
        } catch (NoSuchFieldError e) {}
        try {
            CheckModeSwitch.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FIFTH.ordinal()] = CheckModeSwitch.bitE;
        } catch (NoSuchFieldError e) {}
    }
}
