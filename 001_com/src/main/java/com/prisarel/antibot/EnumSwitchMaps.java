/*
 * Builds one int array per enum (ThreeWayChoice, FiveWayChoice, TwoWayChoice, FourWayChoice),
 * indexed by each constant's ordinal and holding the case number a switch elsewhere looks up for
 * that constant. The case numbers come from the static fields above the static block, which run
 * first because static initializers execute in textual order. Each store sits in its own try that
 * swallows NoSuchFieldError, so a constant missing from the enum at runtime leaves its slot at
 * zero instead of failing class initialization.
 */
package com.prisarel.antibot;

// Ordinal-to-case tables for switches over the plugin's enums.
class EnumSwitchMaps {

    /**
     * These non-final statics must stay declared above the static block that reads them; editing
     * any expression changes which case a switch takes for that constant.
     */
    private static int threeWayFirst = Integer.reverse(Integer.MIN_VALUE);
    private static int threeWaySecond = Integer.reverse(1073741824);
    private static int threeWayThird = Integer.reverse(-1073741824);
    /**
     * Since ~14 + 1 equals -14 and int shifts use only the low five bits of the count, x >>> n | x
     * << -n is a right rotation of x by n bits.
     */
    private static int fiveWayFirst = 16384 >>> 14 | 16384 << ~14 + 1;
    private static int fiveWaySecond = Integer.reverse(1073741824);
    private static int fiveWayThird = 6291456 >>> 21 | 6291456 << -21;
    private static int fiveWayFourth = Integer.reverse(536870912);
    private static int fiveWayFifth = Integer.reverse(-1610612736);
    private static int twoWayFirst = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The & ~0 keeps every bit, so only the rotation decides the value.
     */
    private static int twoWaySecond = (134217728 >>> 218 | 134217728 << -218) & ~0;
    private static int fourWayFirst = (16777216 >>> 248 | 16777216 << ~248 + 1) & ~0;
    private static int fourWaySecond = Integer.reverse(1073741824);
    private static int fourWayThird = Integer.reverse(-1073741824);
    private static int fourWayFourth = 524288 >>> 113 | 524288 << ~113 + 1;

    /**
     * Each array is sized by the enum's values().length, so any ordinal not assigned below reads
     * as zero.
     */
    static final int[] $SwitchMap$com$prisarel$antibot$ThreeWayChoice;
    static final int[] $SwitchMap$com$prisarel$antibot$FiveWayChoice;
    static final int[] $SwitchMap$com$prisarel$antibot$TwoWayChoice;
    static final int[] $SwitchMap$com$prisarel$antibot$FourWayChoice;

    static {
        $SwitchMap$com$prisarel$antibot$ThreeWayChoice = new int[ThreeWayChoice.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.FIRST.ordinal()] = threeWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.SECOND.ordinal()] = threeWaySecond;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ThreeWayChoice[ThreeWayChoice.THIRD.ordinal()] = threeWayThird;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$FiveWayChoice = new int[FiveWayChoice.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FIRST.ordinal()] = fiveWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.SECOND.ordinal()] = fiveWaySecond;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.THIRD.ordinal()] = fiveWayThird;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FOURTH.ordinal()] = fiveWayFourth;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FiveWayChoice[FiveWayChoice.FIFTH.ordinal()] = fiveWayFifth;
        } catch (NoSuchFieldError e) {}
        // The same pattern repeats for each enum, and a failed lookup for one constant does not
        // stop the stores after it.
        $SwitchMap$com$prisarel$antibot$TwoWayChoice = new int[TwoWayChoice.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$TwoWayChoice[TwoWayChoice.FIRST.ordinal()] = twoWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$TwoWayChoice[TwoWayChoice.SECOND.ordinal()] = twoWaySecond;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$FourWayChoice = new int[FourWayChoice.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.FIRST.ordinal()] = fourWayFirst;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.SECOND.ordinal()] = fourWaySecond;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.THIRD.ordinal()] = fourWayThird;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FourWayChoice[FourWayChoice.FOURTH.ordinal()] = fourWayFourth;
        } catch (NoSuchFieldError e) {}
    }

}
