/*
 * Maps each DispatchMode ordinal to a case number so switches can branch on it. PRIMARY maps to 1
 * and SECONDARY maps to 2.
 */
package com.prisarel.antibot;

// Ordinal-to-case table for switches over DispatchMode
class SwitchMapHolder19 {

    static int[] ordinalMap;
    private static int firstCase;
    private static int secondCase;

    static {
        // Integer.reverse(Integer.MIN_VALUE) moves the lone top bit to bit 0, giving 1.
        firstCase = Integer.reverse(Integer.MIN_VALUE);
        // Int shifts use the distance mod 32. That gives 1024 >>> 9 = 2, while 1024 << 23
        // overflows to 0, so the value is 2.
        secondCase = (1024 >>> 169 | 1024 << -169) & ~0;
        ordinalMap = new int[DispatchMode.values().length];
        try {
            ordinalMap[DispatchMode.PRIMARY.ordinal()] = firstCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[DispatchMode.SECONDARY.ordinal()] = secondCase;
        } catch (NoSuchFieldError ignored) {}
    }

}
