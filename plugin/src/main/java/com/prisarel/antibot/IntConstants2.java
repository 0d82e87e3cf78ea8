/*
 * Supplies ten public int constants, each copied from a private static slot computed by bit
 * rotation or Integer.reverse when the class initializes.
 */
package com.prisarel.antibot;

public final class IntConstants2 {
    // shift/reverse encodings of 0, 1, 11, 23, 0, 2, 1, 8, 9, 15
    private static int slotA = 0 >>> 45 | 0 << -45;
    /**
     * Only the low five bits of a shift distance count, and -d equals ~d + 1, so these shift pairs
     * rotate the value.
     */
    private static int slotB = 1073741824 >>> 126 | 1073741824 << -126;
    private static int slotC = 46137344 >>> 150 | 46137344 << ~150 + 1;
    private static int slotD = Integer.reverse(-402653184);
    private static int slotE = (0 >>> 48 | 0 << ~48 + 1) & ~0;
    private static int slotF = 268435456 >>> 187 | 268435456 << -187;
    private static int slotG = Integer.reverse(Integer.MIN_VALUE);
    private static int slotH = 8388608 >>> 180 | 8388608 << -180;
    private static int slotI = Integer.reverse(-1879048192);
    private static int slotJ = 503316480 >>> 25 | 503316480 << ~25 + 1;

    /**
     * These finals are not compile-time constants; they copy slots already set, since static
     * fields initialize in textual order.
     */
    public static final int flagBe = slotA;
    public static final int flagBm = slotB;
    public static final int flagBi = slotC;
    public static final int flagBk = slotD;
    public static final int flagBl = slotE;
    public static final int flagBn = slotF;
    public static final int flagBf = slotG;
    public static final int flagBg = slotH;
    public static final int flagBh = slotI;
    public static final int flagBj = slotJ;
}
