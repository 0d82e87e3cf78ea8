/*
 * Holds two int flag constants computed by bit reversal; the static block copies them into the
 * public finals declared below it.
 */
package com.prisarel.antibot;

public class NetworkFlags {
    private static int secondaryValue;
    private static int primaryValue = Integer.reverse(-1610612736);

    static {
        secondaryValue = Integer.reverse(2119237632);
        primaryFlags = primaryValue;
        secondaryFlags = secondaryValue;
    }

    public static final int secondaryFlags;
    public static final int primaryFlags;
}
