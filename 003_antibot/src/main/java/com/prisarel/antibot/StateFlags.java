/*
 * Holds fourteen int flag constants that the static initializer computes from literals with
 * Integer.reverse and bit rotations, first into private statics and then copied into the public
 * final fields.
 */
package com.prisarel.antibot;

public class StateFlags {

    public static final int FLAG_T;
    public static final int FLAG_U;
    public static final int FLAG_N;
    public static final int FLAG_O;
    public static final int FLAG_R;
    public static final int FLAG_W;
    public static final int FLAG_X;
    public static final int FLAG_P;
    public static final int FLAG_S;
    public static final int FLAG_Q;
    public static final int FLAG_BA;
    public static final int FLAG_V;
    public static final int FLAG_Y;
    public static final int FLAG_Z;

    private static int flagT;
    private static int flagU;
    private static int flagN;
    private static int flagO;
    private static int flagR;
    private static int flagW;
    private static int flagX;
    private static int flagP;
    private static int flagS;
    private static int flagQ;
    private static int flagBA;
    private static int flagV;
    private static int flagY;
    private static int flagZ;

    static {
        // x >>> n | x << -n rotates x right by n, and an int shift uses only the low 5 bits of its
        // distance, so 240 acts as 16, 177 as 17, 252 as 28 and 238 as 14.
        flagT = 56492032 >>> 240 | 56492032 << -240;
        flagU = Integer.reverse(536870912);
        flagN = Integer.reverse(-520093696);
        flagO = Integer.reverse(1610612736);
        flagR = Integer.reverse(-1296039936);
        flagW = 393216 >>> 177 | 393216 << -177;
        flagX = Integer.reverse(1409286144);
        flagP = Integer.reverse(1476395008);
        // The & ~0 ANDs with all ones and leaves the value unchanged.
        flagS = (805306368 >>> 252 | 805306368 << -252) & ~0;
        // ~21 + 1 is -21 in two's complement, so this is the same rotate right by 21.
        flagQ = 4194304 >>> 21 | 4194304 << ~21 + 1;
        flagBA = Integer.reverse(-1879048192);
        flagV = Integer.reverse(-738197504);
        flagY = Integer.reverse(1207959552);
        flagZ = 16384 >>> 238 | 16384 << -238;
        // Each public final field is assigned exactly once here, after all the private values are
        // computed.
        FLAG_T = flagT;
        FLAG_U = flagU;
        FLAG_N = flagN;
        FLAG_O = flagO;
        FLAG_R = flagR;
        FLAG_W = flagW;
        FLAG_X = flagX;
        FLAG_P = flagP;
        FLAG_S = flagS;
        FLAG_Q = flagQ;
        FLAG_BA = flagBA;
        FLAG_V = flagV;
        FLAG_Y = flagY;
        FLAG_Z = flagZ;
    }

}
