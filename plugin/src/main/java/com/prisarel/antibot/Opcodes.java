/*
 * Defines ten public int constants. Each value is computed in the static block by bit rotation or
 * bit reversal and then copied into its final field.
 */
package com.prisarel.antibot;

public final class Opcodes {
    public static final int ZERO_FLAG;
    public static final int ONE_FLAG;
    public static final int LENGTH_BITS;
    public static final int TAG_MASK;
    public static final int SIZE_MASK;
    public static final int STATE_SHIFT;
    public static final int MAX_ID;
    public static final int ACK_FLAG;
    public static final int CONTROL_MASK;
    public static final int ID_SHIFT;

    private static int zeroFlagValue;
    private static int oneFlagValue;
    private static int lengthBitsValue;
    private static int tagMaskValue;
    private static int sizeMaskValue;
    private static int stateShiftValue;
    private static int maxIdValue;
    private static int ackFlagValue;
    private static int controlMaskValue;
    private static int idShiftValue;

    static {
        zeroFlagValue = 0 >>> 45 | 0 << -45;
        // Each x >>> n | x << -n rotates x right by n mod 32: 2^30 rotated by 30 (126 mod 32)
        // gives 1.
        oneFlagValue = 1073741824 >>> 126 | 1073741824 << -126;
        lengthBitsValue = 46137344 >>> 150 | 46137344 << ~150 + 1;
        // Integer.reverse mirrors the bits: 0xE8000000 has bits 31, 30, 29 and 27 set, which
        // become bits 0, 1, 2 and 4, so the value is 23.
        tagMaskValue = Integer.reverse(-402653184);
        sizeMaskValue = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        stateShiftValue = 268435456 >>> 187 | 268435456 << -187;
        maxIdValue = Integer.reverse(Integer.MIN_VALUE);
        ackFlagValue = 8388608 >>> 180 | 8388608 << -180;
        controlMaskValue = Integer.reverse(-1879048192);
        idShiftValue = 503316480 >>> 25 | 503316480 << ~25 + 1;
        // These finals are not constant expressions, so other classes read them at run time
        // instead of inlining them.
        ZERO_FLAG = zeroFlagValue;
        ONE_FLAG = oneFlagValue;
        LENGTH_BITS = lengthBitsValue;
        TAG_MASK = tagMaskValue;
        SIZE_MASK = sizeMaskValue;
        STATE_SHIFT = stateShiftValue;
        MAX_ID = maxIdValue;
        ACK_FLAG = ackFlagValue;
        CONTROL_MASK = controlMaskValue;
        ID_SHIFT = idShiftValue;
    }
}
