/*
 * Maps MappedOption ordinals to indices: PRIMARY gets 1 and SECONDARY gets 2, both by bit
 * reversal, and other ordinals stay 0. A missing constant's NoSuchFieldError is ignored.
 */
package com.prisarel.antibot;

class SwitchMapHolder17 {
    private static int secondBit = Integer.reverse(1073741824);
    private static int firstBit = Integer.reverse(Integer.MIN_VALUE);
    static int[] switchMap = new int[MappedOption.values().length];

    static {
        try {
            switchMap[MappedOption.PRIMARY.ordinal()] = firstBit;
        } catch (NoSuchFieldError ignored) {}
        try {
            switchMap[MappedOption.SECONDARY.ordinal()] = secondBit;
        } catch (NoSuchFieldError ignored) {}
    }
}
