/*
 * Builds a lookup table that turns each Kind constant's ordinal into a fixed case number for
 * switches over Kind. The static initializer fills it once, on first class load, from private
 * fields computed with bit operations. Because lookups go by runtime ordinal, reordering Kind
 * constants keeps each one's case.
 */
package com.prisarel.antibot;

/**
 * Maps the constants of {@link Kind} to the case numbers used by switches over it.
 */
class CodeConstants {

    /**
     * Integer.reverse mirrors the bit order, so a lone set bit at position 31 moves to position 0.
     */
    private static int codeOne = Integer.reverse(Integer.MIN_VALUE); // 1

    /**
     * The pair x >>> n | x << -n rotates x right by n; ~109 + 1 equals -109, shift counts use only
     * their low five bits, and & ~0 leaves the value unchanged.
     */
    private static int codeTwo = (16384 >>> 109 | 16384 << ~109 + 1) & ~0; // 2

    private static int codeThree = (6291456 >>> 21 | 6291456 << -21) & ~0; // 3

    private static int codeFour = Integer.reverse(536870912); // 4

    private static int codeFive = Integer.reverse(-1610612736); // 5

    private static int codeSix = 393216 >>> 16 | 393216 << ~16 + 1; // 6

    private static int codeSeven = Integer.reverse(-536870912); // 7

    private static int codeEight = 32 >>> 2 | 32 << ~2 + 1; // 8

    private static int codeNine = Integer.reverse(-1879048192); // 9

    static final int[] $SwitchMap$com$prisarel$antibot$Kind;

    static {
        // Sized by values().length so every ordinal indexes inside the array; slots never assigned
        // stay 0.
        $SwitchMap$com$prisarel$antibot$Kind = new int[Kind.values().length];
        // a constant missing at runtime is skipped
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FIRST.ordinal()] = codeOne;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SECOND.ordinal()] = codeTwo;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.THIRD.ordinal()] = codeThree;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FOURTH.ordinal()] = codeFour;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FIFTH.ordinal()] = codeFive;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SIXTH.ordinal()] = codeSix;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SEVENTH.ordinal()] = codeSeven;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.EIGHTH.ordinal()] = codeEight;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.NINTH.ordinal()] = codeNine;
        } catch (NoSuchFieldError e) {}
    }

}
