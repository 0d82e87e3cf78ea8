/*
 * Holds ten public int constants, each copied in the static initializer from a private field
 * computed just before.
 */
package com.prisarel.antibot;

public final class BitMasks {

    private static int maskHighA;

    private static int maskHighB;

    private static int maskHighC;

    private static int maskHighD;

    private static int maskLowA;

    private static int maskLowB;

    private static int maskLowC;

    private static int maskExtraA;

    private static int maskExtraB;

    private static int maskExtraC;

    public static final int MASK_A;

    public static final int MASK_B;

    public static final int MASK_C;

    public static final int MASK_D;

    public static final int MASK_E;

    public static final int MASK_F;

    public static final int MASK_G;

    public static final int MASK_H;

    public static final int MASK_I;

    public static final int MASK_J;

    static {
        // The x >>> n | x << -n form rotates x right by n mod 32, since shifts use only the low
        // five bits of the count, so rotating zero gives zero.
        maskHighA = 0 >>> 45 | 0 << -45;
        maskHighB = 1073741824 >>> 126 | 1073741824 << -126;
        maskLowC = 46137344 >>> 150 | 46137344 << ~150 + 1;
        // Integer.reverse mirrors the bit order, moving bit 0 to bit 31 and so on.
        maskLowB = Integer.reverse(-402653184);
        maskLowA = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        maskExtraA = 268435456 >>> 187 | 268435456 << -187;
        maskExtraB = Integer.reverse(Integer.MIN_VALUE);
        maskExtraC = 8388608 >>> 180 | 8388608 << -180;
        maskHighD = Integer.reverse(-1879048192);
        maskHighC = 503316480 >>> 25 | 503316480 << ~25 + 1;
        // Public names are not paired with private fields in name order, for example MASK_A takes
        // maskExtraC, so check this mapping before relying on a name.
        MASK_F = maskHighA;
        MASK_G = maskHighB;
        MASK_I = maskLowC;
        MASK_B = maskLowB;
        MASK_D = maskLowA;
        MASK_J = maskExtraA;
        MASK_E = maskExtraB;
        MASK_A = maskExtraC;
        MASK_H = maskHighD;
        MASK_C = maskHighC;
    }
}
