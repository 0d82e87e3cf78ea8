/*
 * The static initializer computes ten case numbers into OptionSwitchCases and then builds two
 * lookup tables there. One table is indexed by SwitchKind ordinal and has a single entry. The
 * other is indexed by SwitchOption ordinal and has nine entries. Each table is a new int array
 * sized by its enum's values() length, so slots for constants not listed stay zero.
 */
package com.prisarel.antibot;

class ModeSwitchMap6 {
    private static int mask;
    private static int part;
    static int[] topBit;
    private static int masked;
    private static int part1;
    static int[] bias;
    private static int masked1;
    private static int part2;
    private static int mode;
    private static int masked2;
    private static int part3;
    private static int part4;

    static {
        // The lone top bit reversed lands in bit 0, giving 1.
        OptionSwitchCases.kindCase1 = Integer.reverse(Integer.MIN_VALUE);
        // Java keeps only the low five bits of an int shift distance. So >>> 247 shifts right by
        // 23, and << ~247 + 1 (that is << -247) shifts left by 9. Together they rotate 2^23 right
        // by 23, giving 1. The & ~0 keeps every bit.
        OptionSwitchCases.optionCase1 = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        OptionSwitchCases.optionCase2 = Integer.reverse(1073741824);
        // The same rotate pattern with other constants and distances yields, in order, optionCase2
        // through optionCase9 as 2 to 9. For example, 3145728 is 3 times 2^20, and 244 reduces to
        // 20, so the result is 3.
        OptionSwitchCases.optionCase3 = 3145728 >>> 244 | 3145728 << -244;
        OptionSwitchCases.optionCase4 = 1048576 >>> 242 | 1048576 << -242;
        OptionSwitchCases.optionCase5 = (640 >>> 231 | 640 << -231) & ~0;
        OptionSwitchCases.optionCase6 = Integer.reverse(1610612736);
        OptionSwitchCases.optionCase7 = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        OptionSwitchCases.optionCase8 = (2097152 >>> 50 | 2097152 << -50) & ~0;
        OptionSwitchCases.optionCase9 = Integer.reverse(-1879048192);
        // Only FIRST receives a kind entry, and it maps to 1.
        OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchKind = new int[SwitchKind.values().length];
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.FIRST.ordinal()] = OptionSwitchCases.kindCase1;
        } catch (NoSuchFieldError e) {}
        // FIRST through NINTH map to 1 through 9. Any SwitchOption constant not named here keeps
        // 0.
        OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption = new int[SwitchOption.values().length];
        try {
            // Each store sits in its own try so that one missing constant does not stop the rest.
            // The NoSuchFieldError is swallowed.
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.FIRST.ordinal()] = OptionSwitchCases.optionCase1;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.SECOND.ordinal()] = OptionSwitchCases.optionCase2;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.THIRD.ordinal()] = OptionSwitchCases.optionCase3;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.FOURTH.ordinal()] = OptionSwitchCases.optionCase4;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.FIFTH.ordinal()] = OptionSwitchCases.optionCase5;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.SIXTH.ordinal()] = OptionSwitchCases.optionCase6;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.SEVENTH.ordinal()] = OptionSwitchCases.optionCase7;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.EIGHTH.ordinal()] = OptionSwitchCases.optionCase8;
        } catch (NoSuchFieldError e) {}
        try {
            OptionSwitchCases.$SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.NINTH.ordinal()] = OptionSwitchCases.optionCase9;
        } catch (NoSuchFieldError e) {}
    }
}
