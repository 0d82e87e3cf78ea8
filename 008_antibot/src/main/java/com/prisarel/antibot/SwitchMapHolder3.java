/*
 * Fills switchMap so that Mode.SECOND, FOURTH and FIFTH map to 1, 2 and 3 and every other ordinal
 * stays 0. Each store has its own NoSuchFieldError guard, so a missing constant leaves its slot 0
 * without skipping the rest.
 */
package com.prisarel.antibot;

// Maps Mode ordinals to switch case labels.
class SwitchMapHolder3 {

    static int[] switchMap;
    private static int caseOne;
    private static int caseTwo;
    private static int caseThree;

    static {
        caseOne = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts use only their low five bits, making this a right rotation by 20; the left
        // part overflows to 0, leaving 2.
        caseTwo = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
        caseThree = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        switchMap = new int[Mode.values().length];
        try {
            switchMap[Mode.SECOND.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[Mode.FOURTH.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[Mode.FIFTH.ordinal()] = caseThree;
        } catch (NoSuchFieldError e) {}
    }
}
