/*
 * Holds two integer limits whose values are computed once, at class load, and exposed as public
 * constants.
 */
package com.prisarel.antibot;

public class Limits {
    private static int rawLimitA = 1161756672 >>> 175 | 1161756672 << ~175 + 1;
    private static int rawLimitB = Integer.reverse(-1610612736);
    public static final int LIMIT_A = Limits.rawLimitA;
    public static final int LIMIT_B = Limits.rawLimitB;
}
