/*
 * Publishes ten int flag constants. Each is assigned once in the static block from a private
 * static field that is computed just before it.
 */
package com.prisarel.antibot;

public final class FlagConstants {
    private static int valueJ;
    public static final int FLAG_J;
    public static final int FLAG_H;
    public static final int FLAG_A;
    private static int valueI;
    public static final int FLAG_B;
    private static int valueF;
    public static final int FLAG_C;
    public static final int FLAG_F;
    public static final int FLAG_I;
    public static final int FLAG_D;
    private static int valueH;
    public static final int FLAG_E;
    private static int valueD;
    private static int keyB;
    private static int valueG;
    private static int valueE;
    /**
     * This field initializer runs before the static block because it appears earlier in the file,
     * so FLAG_C receives its computed value.
     */
    private static int keyA = 16 >>> 225 | 16 << ~225 + 1;
    public static final int FLAG_G;
    private static int seedC;

    static {
        keyB = Integer.reverse(1073741824);
        // Java masks int shift distances to their low five bits, so large or negative counts act
        // as shifts by the count mod 32.
        seedC = 0 >>> 221 | 0 << -221;
        valueD = Integer.reverse(-1879048192);
        valueE = Integer.reverse(-268435456);
        valueF = (64 >>> 198 | 64 << -198) & ~0;
        valueG = Integer.reverse(-805306368);
        valueH = Integer.reverse(-402653184);
        valueI = (536870912 >>> 61 | 536870912 << -61) & ~0;
        valueJ = (0 >>> 42 | 0 << -42) & ~0;
        // These copies must stay after the computations above, because a static field that is read
        // before its assignment still holds zero.
        FLAG_C = keyA;
        FLAG_J = keyB;
        FLAG_A = seedC;
        FLAG_D = valueD;
        FLAG_F = valueE;
        FLAG_B = valueF;
        FLAG_E = valueG;
        FLAG_G = valueH;
        FLAG_I = valueI;
        FLAG_H = valueJ;
    }
}
