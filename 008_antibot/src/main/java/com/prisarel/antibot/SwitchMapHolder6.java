/*
 * Fills a table indexed by HIDElement6 ordinal, mapping absolute to 1 and relative to 2.
 */
package com.prisarel.antibot;

class SwitchMapHolder6 {
    private static int secondValue;
    private static int firstValue;

    static int[] switchCodes;

    static {
        // evaluates to 1
        firstValue = Integer.reverse(Integer.MIN_VALUE);
        // evaluates to 2
        secondValue = 128 >>> 198 | 128 << ~198 + 1;
        // The table has one slot per constant, and every other constant's slot stays 0; each store
        // is wrapped so that a NoSuchFieldError leaves only that slot unset.
        switchCodes = new int[HIDElement6.values().length];
        try {
            switchCodes[HIDElement6.absolute.ordinal()] = firstValue;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            switchCodes[HIDElement6.relative.ordinal()] = secondValue;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }


}
