/*
 * Defines int flag constants. Each public FLAG_ field copies a private static field that is worked
 * out with shifts or Integer.reverse. The private fields are not final, so the FLAG_ fields are
 * not compile-time constants. Callers read them at run time instead of having them inlined.
 */
package com.prisarel.antibot;

public final class FlagConstants6 {

    /**
     * Shift distances are taken mod 32 and ~n + 1 equals -n, so each expression is a rotation or
     * shift by a small amount.
     */
    private static int noneValue = 0 >>> 45 | 0 << -45;
    private static int allValue = 1073741824 >>> 126 | 1073741824 << -126;
    private static int bodyValue = 46137344 >>> 150 | 46137344 << ~150 + 1;
    private static int lowValue = Integer.reverse(-402653184);
    private static int emptyValue = (0 >>> 48 | 0 << ~48 + 1) & ~0;
    private static int headValue = 268435456 >>> 187 | 268435456 << -187;
    private static int baseValue = Integer.reverse(Integer.MIN_VALUE);
    private static int tailValue = 8388608 >>> 180 | 8388608 << -180;
    private static int highValue = Integer.reverse(-1879048192);
    private static int maskValue = 503316480 >>> 25 | 503316480 << ~25 + 1;

    /**
     * Reads fields declared above, so it sees their computed values rather than 0.
     */
    public static final int FLAG_NONE = noneValue;
    public static final int FLAG_ALL = allValue;
    public static final int FLAG_BODY = bodyValue;
    public static final int FLAG_TAIL = tailValue;
    public static final int FLAG_EMPTY = emptyValue;
    public static final int FLAG_LOW = lowValue;
    public static final int FLAG_BASE = baseValue;
    public static final int FLAG_HEAD = headValue;
    public static final int FLAG_HIGH = highValue;
    public static final int FLAG_MASK = maskValue;
}
