/*
 * Builds an array that maps each Mode constant's ordinal to a small case number, leaving any slot
 * not set at zero.
 */
package com.prisarel.antibot;

class SwitchMapHolder10 {
    private static int caseOne;
    private static int caseTwo;
    private static int caseThree;
    static final int[] switchMap;

    static {
        // shift/reverse encodings of 1, 2, 3
        caseOne = Integer.reverse(Integer.MIN_VALUE);
        // Java masks int shift distances to their low five bits, so each pair of opposite shifts
        // is a rotation, and & ~0 changes nothing.
        caseTwo = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
        caseThree = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        switchMap = new int[Mode.values().length];
        try {
            // Each store sits in its own try, so a Mode constant missing at run time leaves only
            // its own slot at zero.
            switchMap[Mode.PRIMARY.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[Mode.SECONDARY.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[Mode.TERTIARY.ordinal()] = caseThree;
        } catch (NoSuchFieldError e) {}
    }
}
