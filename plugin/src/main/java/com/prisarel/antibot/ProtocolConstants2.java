/*
 * Defines ten public final int constants set once in the static block from ten private pool
 * values; as blank finals they are not compile-time constants, so other classes read them at run
 * time after this class initializes.
 */
package com.prisarel.antibot;

public final class ProtocolConstants2 {

    public static final int fifthConstant;
    private static int thirdPoolValue;
    private static int secondPoolValue;
    private static int tenthPoolValue;
    private static int seventhPoolValue;
    public static final int seventhConstant;
    private static int fourthPoolValue;
    public static final int sixthConstant;
    private static int fifthPoolValue;
    public static final int eighthConstant;
    public static final int secondConstant;
    public static final int firstConstant;
    private static int sixthPoolValue;
    private static int ninthPoolValue;
    private static int firstPoolValue;
    public static final int fourthConstant;
    public static final int tenthConstant;
    private static int eighthPoolValue;
    public static final int ninthConstant;
    public static final int thirdConstant;

    static {
        // The pools must be set before the copies below, because a static field read earlier in
        // the initializer still holds its default 0.
        firstPoolValue = 0;
        secondPoolValue = 1;
        thirdPoolValue = 11;
        fourthPoolValue = 23;
        fifthPoolValue = 0;
        sixthPoolValue = 2;
        seventhPoolValue = 1;
        eighthPoolValue = 8;
        ninthPoolValue = 9;
        tenthPoolValue = 15;
        // the public constants are taken from the pool values, not in declaration order
        firstConstant = firstPoolValue;
        // Example: secondPoolValue 1 goes to ninthConstant and thirdPoolValue 11 to fifthConstant,
        // so fifthConstant reads 11.
        ninthConstant = secondPoolValue;
        fifthConstant = thirdPoolValue;
        seventhConstant = fourthPoolValue;
        // firstConstant and eighthConstant both end up 0 and ninthConstant and secondConstant both
        // 1, so the constants are not all distinct.
        eighthConstant = fifthPoolValue;
        tenthConstant = sixthPoolValue;
        secondConstant = seventhPoolValue;
        thirdConstant = eighthPoolValue;
        fourthConstant = ninthPoolValue;
        sixthConstant = tenthPoolValue;
    }

}
