/*
 * Fills the int fields of PacketIdValues once, when this class is first initialized, and then
 * copies each result into a matching FLAG field. Each value comes either from Integer.reverse,
 * which mirrors the bit order, or from a pair of shifts joined by OR, which together rotate the
 * bits.
 */
package com.prisarel.antibot;

public class BitMaskConstants2 {
    public static final int maskHigh = 0;
    private static int valueC;
    private static int valueA;
    private static int valueD;
    private static int valueL;
    public static final int maskBit30 = 0;
    public static final int maskSign = 0;
    public static final int maskE = 0;
    public static final int maskLow = 0;
    public static final int maskG = 0;
    private static int valueE;
    public static final int maskK = 0;
    private static int valueI;
    private static int valueJ;
    public static final int maskJ = 0;
    public static final int maskC = 0;
    private static int valueK;
    public static final int maskH = 0;
    private static int valueB;
    public static final int maskF = 0;

    // Fills the constants of PacketIdValues, each computed through bit rotations or reversals.
    static {
        // Java takes an int shift distance modulo 32, so 44 acts as 12 and -44 as 20. The two
        // halves then form a rotate right by 12. The mask with ~0 keeps every bit and leaves the
        // value unchanged.
        PacketIdValues.maskA = (3461120 >>> 44 | 3461120 << -44) & ~0;
        PacketIdValues.maskB = Integer.reverse(2059403264);
        // 243 acts as 19 and -243 as 13, giving a rotate right by 19.
        PacketIdValues.maskC = 4718592 >>> 243 | 4718592 << -243;
        PacketIdValues.maskD = Integer.reverse(1073741824);
        PacketIdValues.maskE = 32768 >>> 173 | 32768 << -173;
        PacketIdValues.maskF = 11008 >>> 168 | 11008 << -168;
        // ~89 + 1 equals -89, so this is a rotate right by 25 (89 mod 32).
        PacketIdValues.maskG = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
        PacketIdValues.maskH = Integer.reverse(1610612736);
        PacketIdValues.maskI = Integer.reverse(-1073741824);
        PacketIdValues.maskJ = 104 >>> 162 | 104 << ~162 + 1;
        PacketIdValues.maskK = Integer.reverse(-520093696);
        PacketIdValues.maskL = Integer.reverse(Integer.MIN_VALUE);
        // The FLAG assignments must stay after the mask assignments above, or they would copy the
        // default value 0.
        PacketIdValues.FLAG_G = PacketIdValues.maskA;
        PacketIdValues.FLAG_I = PacketIdValues.maskB;
        PacketIdValues.FLAG_N = PacketIdValues.maskC;
        PacketIdValues.FLAG_F = PacketIdValues.maskD;
        PacketIdValues.FLAG_J = PacketIdValues.maskE;
        PacketIdValues.FLAG_K = PacketIdValues.maskF;
        PacketIdValues.FLAG_L = PacketIdValues.maskG;
        PacketIdValues.FLAG_D = PacketIdValues.maskH;
        PacketIdValues.FLAG_H = PacketIdValues.maskI;
        PacketIdValues.FLAG_E = PacketIdValues.maskJ;
        PacketIdValues.FLAG_C = PacketIdValues.maskK;
        PacketIdValues.FLAG_M = PacketIdValues.maskL;
    }
}
