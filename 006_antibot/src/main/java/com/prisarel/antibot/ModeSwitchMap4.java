/*
 * Builds a lookup table from each Mode constant's ordinal to a case number from 1 to 9, for a
 * switch over Mode. Each number field ends up equal to its name: for example,
 * Integer.reverse(0x80000000) is 1, and 0x0000E000 rotated right by 237 mod 32, which is 13, is 7.
 * Static initializers run in textual order, so all nine fields are set before the table block
 * runs. Moving that block above the later field declarations would store zeros.
 */
package com.prisarel.antibot;

class ModeSwitchMap4 {
    private static int one;
    private static int eight;
    private static int three;
    private static int six;

    static {
        one = Integer.reverse(0x80000000);
        eight = Integer.reverse(0x10000000);
        three = (0x00300000 >>> 116) | (0x00300000 << -116);
        six = Integer.reverse(0x60000000);
    }
    private static int seven = (0x0000E000 >>> 237) | (0x0000E000 << -237);
    private static int nine = Integer.reverse(0x90000000);
    private static int four = Integer.reverse(0x20000000);
    private static int five = (0x14000000 >>> 26) | (0x14000000 << ~26 + 1);
    private static int two = Integer.reverse(0x40000000);

    static final int[] $SwitchMap$com$prisarel$antibot$Mode;

    // Maps each Mode constant's ordinal to the case number used by its switch.
    static {
        // Any ordinal left unset stays 0, which matches no case and falls to the switch's default.
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            // Each NoSuchFieldError catch lets the table still build if a Mode constant is absent
            // at run time.
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = one;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = two;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = three;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FOURTH.ordinal()] = four;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIFTH.ordinal()] = five;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SIXTH.ordinal()] = six;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SEVENTH.ordinal()] = seven;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.EIGHTH.ordinal()] = eight;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.NINTH.ordinal()] = nine;
        } catch (NoSuchFieldError e) {}
    }
}
