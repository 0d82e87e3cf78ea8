/*
 * Holds three static int codes, which bit reversal sets to 1, 2 and 3.
 */
package com.prisarel.antibot;

class EnumSwitchMap4 {

    private static int secondCode;
    private static int thirdCode;
    private static int firstCode;

    static {
        firstCode = Integer.reverse(Integer.MIN_VALUE);
        secondCode = Integer.reverse(1073741824);
        thirdCode = Integer.reverse(-1073741824);
    }
}
