/*
 * Holds three static int codes built by bit reversal: the top bit reversed gives 1, bit 30 gives
 * 2, and both together give 3.
 */
package com.prisarel.antibot;

class EnumSwitchMap {

    static {
        int firstMin = Integer.MIN_VALUE;
        firstCode = Integer.reverse(firstMin);
        int secondPositive = 1 << 30;
        secondCode = Integer.reverse(secondPositive);
        int thirdNegative = 1 << 31;
        thirdNegative |= secondPositive;
        thirdCode = Integer.reverse(thirdNegative);
    }

    private static int firstCode;
    private static int secondCode;
    private static int thirdCode;

}
