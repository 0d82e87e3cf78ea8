/*
 * Publishes ten int flag constants, each copied from a private static field that is computed when
 * the class initializes. Those fields are not constant expressions, so the public finals are not
 * compile-time constants and callers read them from this class at run time instead of inlining
 * them.
 */
package com.prisarel.antibot;

public final class Flags {

    /**
     * x >>> n | x << -n rotates x right by n, because int shift distances use only their low five
     * bits, and ~n + 1 equals -n. Example: keyH rotates 8192, which is 2^13, right by 13 and gets
     * 1.
     */
    private static int clock = 131072 >>> 110 | 131072 << -110;
    public static final int FLAG_BR = clock;

    private static int decodedCache = Integer.reverse(-268435456);
    public static final int FLAG_BU = decodedCache;

    private static int secondFlag = 192937984 >>> 119 | 192937984 << -119;
    public static final int FLAG_BV = secondFlag;

    private static int encodedStrings = (0 >>> 108 | 0 << -108) & ~0;
    public static final int FLAG_BW = encodedStrings;

    private static int keyH = 8192 >>> 13 | 8192 << ~13 + 1;
    public static final int FLAG_BX = keyH;

    private static int cipherSeed2 = Integer.reverse(Integer.MIN_VALUE);
    public static final int FLAG_BQ = cipherSeed2;

    private static int keyJ = 64 >>> 5 | 64 << -5;
    public static final int FLAG_BY = keyJ;

    private static int denyFlag = Integer.reverse(-1879048192);
    public static final int FLAG_BS = denyFlag;

    private static int indexI = 0 >>> 242 | 0 << ~242 + 1;
    public static final int FLAG_BP = indexI;

    private static int emptyChain = Integer.reverse(-805306368);
    public static final int FLAG_BT = emptyChain;
}
