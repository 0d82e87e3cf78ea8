/*
 * Sets up StateSwitchMap when this class is first loaded. It computes five switch codes by
 * rotating constants, then builds an array indexed by ConnectionState ordinal that holds each
 * state's code. Each store catches NoSuchFieldError on its own, so a missing constant leaves only
 * its slot at 0.
 */
package com.prisarel.antibot;

class BitFlags6 {

    static int[] codeTable;

    private static int flagTop;
    private static int flagHigh;
    private static int flagMid;
    private static int flagLow;
    private static int flagTiny;

    static {
        // each bit rotation evaluates to the next switch code, 1 to 5
        StateSwitchMap.idleCode = (33554432 >>> 89 | 33554432 << -89) & ~0;
        // Java uses only the low five bits of an int shift count, so 218 acts as 26 and -218 acts
        // as 6. 134217728 is 2^27, so the right shift leaves 2 and the left shift pushes the bit
        // out, which gives 2.
        StateSwitchMap.loginCode = 134217728 >>> 218 | 134217728 << -218;
        // ~183 + 1 equals -183, so this is the same rotation written another way, and & ~0 keeps
        // every bit.
        StateSwitchMap.pendingCode = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        StateSwitchMap.kickCode = 4096 >>> 106 | 4096 << ~106 + 1;
        StateSwitchMap.doneCode = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState = new int[ConnectionState.values().length];
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.IDLE.ordinal()] = StateSwitchMap.idleCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.LOGIN.ordinal()] = StateSwitchMap.loginCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.PENDING.ordinal()] = StateSwitchMap.pendingCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.KICK.ordinal()] = StateSwitchMap.kickCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.DONE.ordinal()] = StateSwitchMap.doneCode;
        } catch (NoSuchFieldError e) {}
    }

}
