/*
 * Fills StateSwitchMap's table from ConnectionState ordinals to case codes once, when the class
 * loads.
 */
package com.prisarel.antibot;

class SwitchMapHolder8 {

    static int[] table;
    private static int maskA;

    static {
        // The rotations resolve to the case indices 1 to 5.
        StateSwitchMap.idleCode = (33554432 >>> 89 | 33554432 << -89) & ~0;
        // Java uses only the low five bits of an int shift distance. For kickCode, 106 mod 32 is
        // 10, so 4096 >>> 10 is 4, while the left shift by 22 overflows to 0, giving 4. The
        // trailing & ~0 and ^ 0 leave each value unchanged.
        StateSwitchMap.loginCode = (134217728 >>> 218 | 134217728 << -218) ^ 0;
        StateSwitchMap.pendingCode = (25165824 >>> 183 | 25165824 << -183) & ~0;
        StateSwitchMap.kickCode = (4096 >>> 106 | 4096 << -106) ^ 0;
        StateSwitchMap.doneCode = (5 >>> 192 | 5 << -192) & ~0;
        // The array is sized to the enum at run time. Ordinals that get no code stay 0, which
        // matches none of the codes 1 to 5.
        StateSwitchMap.switchMap = new int[ConnectionState.values().length];
        try {
            // Each NoSuchFieldError is swallowed, so a constant missing from the loaded enum
            // leaves only its own entry at 0.
            StateSwitchMap.switchMap[ConnectionState.IDLE.ordinal()] = StateSwitchMap.idleCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            StateSwitchMap.switchMap[ConnectionState.LOGIN.ordinal()] = StateSwitchMap.loginCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            StateSwitchMap.switchMap[ConnectionState.PENDING.ordinal()] = StateSwitchMap.pendingCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            StateSwitchMap.switchMap[ConnectionState.KICK.ordinal()] = StateSwitchMap.kickCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            StateSwitchMap.switchMap[ConnectionState.DONE.ordinal()] = StateSwitchMap.doneCode;
        } catch (NoSuchFieldError e) {
        }
    }

    private static int maskC;
    private static int maskD;
}
