/*
 * Holds two int masks computed by bit-reversing fixed constants when the class initializes.
 */
package com.prisarel.antibot;

public class FlagConstants7 {

    private static int lowValue = Integer.reverse(2119237632);
    private static int highValue = Integer.reverse(-1610612736);

    /**
     * Copied from non-final fields, so these are not compile-time constants and are read at run
     * time.
     */
    public static final int LOW_MASK = lowValue;
    public static final int HIGH_MASK = highValue;
}
