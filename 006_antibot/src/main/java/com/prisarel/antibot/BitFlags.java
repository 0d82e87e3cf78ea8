/*
 * Exposes public int constants computed at class initialization: private static fields derive each
 * value from a literal by bit reversal or rotation, and the static block copies them into the
 * public final fields.
 */
package com.prisarel.antibot;

public final class BitFlags {
    private static int flag9 = Integer.reverse(-1879048192); // FLAG_9
    /**
     * These two shifts form Integer.rotateRight; Java uses only the low five bits of each shift
     * distance.
     */
    private static int flag1 = (0x4000 >>> 206) | (0x4000 << -206); // FLAG_1
    private static int flagNone = Integer.reverse(0); // FLAG_NONE
    public static final int FLAG_15, FLAG_NONE, FLAG_23, FLAG_0, FLAG_1, FLAG_2, FLAG_8, FLAG_9, FLAG_11;
    private static int flag2 = Integer.reverse(1073741824); // FLAG_2
    private static int flag8 = (0x200000 >>> 82) | (0x200000 << ~82 + 1); // FLAG_8
    public static final int FLAG_1_ALT_UNUSED;
    private static int flag11 = Integer.reverse(-805306368); // FLAG_11
    private static int flag0 = Integer.reverse(0); // FLAG_0
    private static int flag1Alt = ((134217728 >>> 155) | (134217728 << -155)) & ~0; // FLAG_1_ALT_UNUSED
    private static int flag23 = Integer.reverse(-402653184); // FLAG_23
    private static int flag15 = (0x1E0000 >>> 241) | (0x1E0000 << ~241 + 1); // FLAG_15

    static {
        // Reads fields initialized above, which works because static initializers run in source
        // order.
        FLAG_9 = flag9;
        FLAG_1_ALT_UNUSED = flag1Alt;
        FLAG_15 = flag15;
        FLAG_0 = flag0;
        FLAG_23 = flag23;
        FLAG_2 = flag2;
        FLAG_NONE = flagNone;
        FLAG_1 = flag1;
        FLAG_8 = flag8;
        FLAG_11 = flag11;
    }
}
