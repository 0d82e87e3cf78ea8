/*
 * Publishes two constants whose values come from bit-reversing fixed literals in the static block.
 */
package com.prisarel.antibot;

public class ReversedConstants {

    public static final int highMask;
    private static int low;
    public static final int lowMask;
    private static int high;

    static {
        low = Integer.reverse(2119237632);
        high = Integer.reverse(-1610612736);
        // Copied into final fields so callers see fixed values once the class is initialized.
        lowMask = low;
        highMask = high;
    }
}
