/*
 * Builds the ConnectionState switch table in StateSwitchMap. Each case number comes from an int
 * rotation: x >>> n | x << -n rotates right by n. The form << ~n + 1 is the same as << -n, and
 * Java uses only the low five bits of each shift distance.
 */
package com.prisarel.antibot;

class StateSwitchMap2 {

    private static int ACTIVE_FLAG;
    private static int PAUSED_FLAG;
    private static int CLOSED_FLAG;
    private static int ERROR_FLAG;

    // Fills the case numbers and the ordinal-to-case table used when switching on ConnectionState
    static {
        StateSwitchMap.idleCode = (33554432 >>> 89 | 33554432 << -89) & ~0;
        StateSwitchMap.pendingCode = 134217728 >>> 218 | 134217728 << -218;
        StateSwitchMap.loginCode = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        StateSwitchMap.kickCode = 4096 >>> 106 | 4096 << ~106 + 1;
        StateSwitchMap.doneCode = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        // Sized by values().length, so every ordinal has a slot. Ordinals not listed below stay
        // zero, which no switch case matches.
        StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState = new int[ConnectionState.values().length];
        // Catching NoSuchFieldError per constant lets the table build even if the enum no longer
        // has that constant; the rest are still filled in.
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.IDLE.ordinal()] = StateSwitchMap.idleCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.PENDING.ordinal()] = StateSwitchMap.pendingCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.LOGIN.ordinal()] = StateSwitchMap.loginCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.KICK.ordinal()] = StateSwitchMap.kickCode;
        } catch (NoSuchFieldError e) {}
        try {
            StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.DONE.ordinal()] = StateSwitchMap.doneCode;
        } catch (NoSuchFieldError e) {}
    }
}
