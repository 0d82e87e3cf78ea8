/*
 * Fills a table that maps CheckMode ordinals to the case numbers 1 to 4 for FIRST through FOURTH;
 * ordinals without an entry stay 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder2 {
    static int[] switchMap;
    private static int firstCase = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 128 >>> 70 shifts by 6 (mod 32) and gives 2, while 128 << -70 shifts by 26, pushing bit 7
     * past bit 31, so secondCase is 2.
     */
    private static int secondCase = 128 >>> 70 | 128 << -70;
    /**
     * Reversal moves the top two bits to the bottom two, giving 3; bit 29 on the next line becomes
     * bit 2, giving 4.
     */
    private static int thirdCase = Integer.reverse(-1073741824);
    private static int fourthCase = Integer.reverse(536870912);

    // Maps enum ordinals to case numbers; constants missing at run time are skipped.
    static {
        switchMap = new int[CheckMode.values().length];
        try {
            switchMap[CheckMode.FIRST.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[CheckMode.SECOND.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[CheckMode.THIRD.ordinal()] = thirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[CheckMode.FOURTH.ordinal()] = fourthCase;
        } catch (NoSuchFieldError e) {}
    }
}
