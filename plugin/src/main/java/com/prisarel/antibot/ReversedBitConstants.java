/*
 * Two public masks copied in a static block from two private values computed with Integer.reverse.
 */
package com.prisarel.antibot;

public class ReversedBitConstants {

    public static final int MASK_LOW;
    public static final int MASK_ALT;
    private static int MASK_MID;
    private static int MASK_HIGH;

    static {
        MASK_HIGH = Integer.reverse(2119237632);
        MASK_MID = Integer.reverse(-1610612736);
        // The private values are assigned first so the public finals copy computed results;
        // MASK_ALT mirrors MASK_HIGH and MASK_LOW mirrors MASK_MID.
        MASK_ALT = MASK_HIGH;
        MASK_LOW = MASK_MID;
    }
}
