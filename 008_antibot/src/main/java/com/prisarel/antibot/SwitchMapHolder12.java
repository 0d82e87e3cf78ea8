/*
 * Builds a static table indexed by CaseKind ordinal, filled once at class load with two fixed
 * codes.
 */
package com.prisarel.antibot;

class SwitchMapHolder12 {

    /**
     * Reversing the bits of the lowest int leaves only bit zero set, so this is 1.
     */
    private static final int firstCode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Shifts use their count mod 32, so this is 2 | 0, which is 2.
     */
    private static final int secondCode = 0x80 >>> 198 | 0x80 << ~198 + 1;

    static final int[] switchMap = new int[CaseKind.values().length];

    static {
        // If a constant is absent at runtime, its slot stays 0.
        try {
            switchMap[CaseKind.FIRST.ordinal()] = firstCode;
        } catch (NoSuchFieldError ignored) {
            // constant missing at runtime
        }
        try {
            switchMap[CaseKind.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError ignored) {
            // constant missing at runtime
        }
    }
}
