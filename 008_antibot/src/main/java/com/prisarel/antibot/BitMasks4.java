/*
 * Sets the four FlagConstants4 values when this class is first initialized. Each mask copies its
 * value, so the values must be assigned first.
 */
package com.prisarel.antibot;

public class BitMasks4 {

    private static int maskTwo;
    private static int maskOne;

    static {
        FlagConstants4.lowValue = Integer.reverse(2119237632);
        FlagConstants4.highValue = Integer.reverse(-1610612736);
        FlagConstants4.lowMask = FlagConstants4.lowValue;
        FlagConstants4.highMask = FlagConstants4.highValue;
    }
}
