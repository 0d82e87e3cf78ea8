/*
 * Holds integer constants computed once at class load. Each public constant copies a private field
 * built by rotating a literal or reversing its bits.
 */
package com.prisarel.antibot;

public class BitMasks7 {

    /**
     * Java uses only the low five bits of a shift distance, so shifting by 44 and -44 rotates
     * right by 12. The mask with ~0 leaves the value unchanged.
     */
    private static int maskA = (3461120 >>> 44 | 3461120 << -44) & ~0;
    /**
     * Each public constant must stay below the field it copies, because a static initializer
     * cannot read a later field by its simple name.
     */
    public static final int MASK_G = maskA;

    private static int maskB = Integer.reverse(2059403264);
    public static final int MASK_I = maskB;

    private static int maskC = 4718592 >>> 243 | 4718592 << -243;
    public static final int MASK_N = maskC;

    private static int maskD = Integer.reverse(1073741824);
    public static final int MASK_F = maskD;

    private static int maskE = 32768 >>> 173 | 32768 << -173;
    public static final int MASK_J = maskE;

    private static int maskF = 11008 >>> 168 | 11008 << -168;

    /**
     * ~89 + 1 equals -89 in two's complement, so this is the same rotate form.
     */
    private static int maskG = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;

    private static int maskH = Integer.reverse(1610612736);
    public static final int MASK_D = maskH;

    private static int maskI = Integer.reverse(-1073741824);
    public static final int MASK_H = maskI;

    private static int maskJ = 104 >>> 162 | 104 << ~162 + 1;
    public static final int MASK_E = maskJ;

    private static int maskK = Integer.reverse(-520093696);
    public static final int MASK_C = maskK;

    private static int maskL = Integer.reverse(Integer.MIN_VALUE);
    public static final int MASK_M = maskL;

}
