/*
 * Holds fourteen int values built by bit operations. Each value is computed into a private field,
 * then copied into a public constant. Most use Integer.reverse or a rotation written as (x >>> n |
 * x << -n); the trailing & ~0 does not change the result.
 */
package com.prisarel.antibot;

public class FlagConstants {
    /**
     * Shift distances count modulo 32, so 98 acts as 2: 24 rotated right by 2 gives 6.
     */
    private static int thirdFlag = (24 >>> 98 | 24 << -98) & ~0;
    private static int fifthFlag = Integer.reverse(-738197504);
    private static int fourthFlag = Integer.reverse(1073741824);
    private static int sixthFlag = (55168 >>> 230 | 55168 << -230) & ~0;
    private static int twelfthFlag = Integer.reverse(-1879048192);
    private static int firstFlag = (1610612736 >>> 189 | 1610612736 << ~189 + 1) & ~0;
    private static int eleventhFlag = Integer.reverse(1409286144);
    /**
     * A rotation by 0 leaves the value at 4.
     */
    private static int thirteenthFlag = (4 >>> 0 | 4 << -0) & ~0;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1.
     */
    private static int seventhFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int fourteenthFlag = Integer.reverse(1207959552);
    private static int eighthFlag = Integer.reverse(-1296039936);
    private static int ninthFlag = Integer.reverse(-520093696);
    private static int tenthFlag = (6 >>> 225 | 6 << -225) & ~0;
    private static int secondFlag = (13312 >>> 9 | 13312 << -9) & ~0;
    /**
     * These initializers read non-final fields, so the values are not compile-time constants. They
     * are set when the class initializes rather than copied into other classes.
     */
    public static final int FLAG_FIRST = firstFlag;
    public static final int FLAG_SECOND = secondFlag;
    public static final int FLAG_THIRD = thirdFlag;
    public static final int FLAG_FOURTH = fourthFlag;
    public static final int FLAG_FIFTH = fifthFlag;
    public static final int FLAG_SIXTH = sixthFlag;
    public static final int FLAG_SEVENTH = seventhFlag;
    public static final int FLAG_EIGHTH = eighthFlag;
    public static final int FLAG_NINTH = ninthFlag;
    public static final int FLAG_TENTH = tenthFlag;
    public static final int FLAG_ELEVENTH = eleventhFlag;
    public static final int FLAG_TWELFTH = twelfthFlag;
    public static final int FLAG_THIRTEENTH = thirteenthFlag;
    public static final int FLAG_FOURTEENTH = fourteenthFlag;
}
