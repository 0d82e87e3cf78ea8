/*
 * Declares ten public int constants, each fixed once at class initialisation by a bit reversal or
 * a rotation expression.
 */
package com.prisarel.antibot;

public final class AntiBotFlagMasks {

    /**
     * Integer.reverse mirrors the bit order, so bit 28 becomes bit 3, giving 8.
     */
    public static final int FIRST_MASK = Integer.reverse(268435456);
    /**
     * Int shifts use only the low five bits of the distance, so 224 and -224 both shift by zero
     * and this stays 1.
     */
    public static final int SECOND_MASK = 1 >>> 224 | 1 << ~224 + 1;
    public static final int THIRD_MASK = (0 >>> 134 | 0 << ~134 + 1) & ~0;
    public static final int FOURTH_MASK = Integer.reverse(-402653184);
    public static final int FIFTH_MASK = 0 >>> 253 | 0 << -253;
    public static final int SIXTH_MASK = Integer.reverse(1073741824);
    public static final int SEVENTH_MASK = (4608 >>> 73 | 4608 << ~73 + 1) & ~0;
    public static final int EIGHTH_MASK = Integer.reverse(Integer.MIN_VALUE);
    public static final int NINTH_MASK = Integer.reverse(-805306368);
    public static final int TENTH_MASK = Integer.reverse(-268435456);

}
