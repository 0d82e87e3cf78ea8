/*
 * Builds, once at class load, a table from each CheckType ordinal to an int case code. The code
 * fields are static initializers placed above the static block, so they run first and hold their
 * values when the block reads them; moving them below the block would leave the table full of
 * zeros.
 */
package com.prisarel.antibot;

class EnumOrdinalMap {
    /**
     * Java uses only the low five bits of an int shift count, and ~n + 1 equals -n, so x >>> n | x
     * << -n rotates x right by n mod 32.
     */
    private static int firstCode = (64 >>> 6 | 64 << ~6 + 1) & ~0;
    private static int secondCode = Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << ~62 + 1;
    private static int thirdCode = (12 >>> 130 | 12 << -130) & ~0;
    /**
     * Integer.reverse flips the bit order of its argument.
     */
    private static int fourthCode = Integer.reverse(536870912);
    private static int fifthCode = Integer.reverse(-1610612736);
    private static int sixthCode = (384 >>> 38 | 384 << ~38 + 1) & ~0;
    private static int seventhCode = 7 >>> 224 | 7 << -224;
    private static int eighthCode = Integer.reverse(268435456);
    private static int ninthCode = Integer.reverse(-1879048192);

    // Maps each CheckType ordinal to the case index used by switch statements
    static final int[] $SwitchMap$com$prisarel$antibot$CheckType;

    static {
        // Any ordinal whose assignment does not complete keeps the default 0.
        $SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
        // A NoSuchFieldError from a constant absent at run time is swallowed, leaving that slot 0
        // and letting the later entries still fill.
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_ONE.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_TWO.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_THREE.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_FOUR.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_FIVE.ordinal()] = fifthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_SIX.ordinal()] = sixthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_SEVEN.ordinal()] = seventhCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_EIGHT.ordinal()] = eighthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CASE_NINE.ordinal()] = ninthCode;
        } catch (NoSuchFieldError e) {}
    }
}
