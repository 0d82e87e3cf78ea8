/*
 * Computes two int masks by bit-reversing fixed constants when the class loads and exposes them as
 * public static fields.
 */
package com.prisarel.antibot;

public class IntConstants7 {
    private static int lowMask;
    private static int highMask;

    public static final int LOW_MASK;
    public static int HIGH_MASK;

    static {
        final int lowValue = Integer.reverse(0x7E510000);
        // Integer.reverse mirrors all 32 bits, so 0xA0000000, with bits 31 and 29 set, becomes
        // 0x00000005.
        final int highValue = Integer.reverse(0xA0000000);
        lowMask = lowValue;
        highMask = highValue;
        LOW_MASK = lowMask;
        HIGH_MASK = highMask;
    }
}
