/*
 * Publishes two int masks computed by bit-reversing fixed literals at class load; startMask and
 * endMask reuse those values.
 */
package com.prisarel.antibot;

public class Flags {
    private static final int LOW_MASK = Integer.reverse(2119237632);
    private static final int HIGH_MASK = Integer.reverse(-1610612736);
    public static final int startMask = Flags.LOW_MASK;
    public static final int endMask = Flags.HIGH_MASK;
}
