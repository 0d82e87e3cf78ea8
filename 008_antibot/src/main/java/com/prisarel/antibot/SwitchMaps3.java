/*
 * Fills EnumSwitchMaps with case numbers, and with two lookup arrays that map Status and Category
 * constants by ordinal to those numbers, so code can branch on an int for either enum. All of it
 * happens in one static block, so the fields in EnumSwitchMaps hold these values only after this
 * class has been initialized. Each case number is computed before it is copied into the arrays, so
 * the number assignments must stay ahead of the array fills.
 */
package com.prisarel.antibot;

class SwitchMaps3 {

    private static int bitD;
	static int[] tableJ;
    private static int bitC;
    private static int bitG;
	static int[] tableI;
    private static int bitH;
    private static int bitF;
    private static int bitI;
    private static int bitJ;
    private static int bitA;
    private static int bitB;

    static {
        // Integer.reverse moves the sign bit to bit 0, giving 1.
        EnumSwitchMaps.statusCaseOne = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts use only their low five bits, so 247 acts as 23 and rotating 8388608 (2^23)
        // right by 23 gives 1; the later rotations and reversals likewise give 2 through 9 in
        // order.
        EnumSwitchMaps.categoryCaseOne = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        EnumSwitchMaps.categoryCaseTwo = Integer.reverse(1073741824);
        EnumSwitchMaps.categoryCaseThree = 3145728 >>> 244 | 3145728 << -244;
        EnumSwitchMaps.categoryCaseFour = 1048576 >>> 242 | 1048576 << -242;
        EnumSwitchMaps.categoryCaseFive = (640 >>> 231 | 640 << -231) & ~0;
        EnumSwitchMaps.categoryCaseSix = Integer.reverse(1610612736);
        EnumSwitchMaps.categoryCaseSeven = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        EnumSwitchMaps.categoryCaseEight = (2097152 >>> 50 | 2097152 << -50) & ~0;
        EnumSwitchMaps.categoryCaseNine = Integer.reverse(-1879048192);
        EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Status = new int[Status.values().length];
        // The catch leaves a slot at 0 when the running enum lacks that constant, so a missing
        // constant does not fail class initialization.
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Status[Status.SECOND.ordinal()] = EnumSwitchMaps.statusCaseOne;
        } catch (NoSuchFieldError e) {}
        // The array is sized from the enum's current constant count, so any constant not assigned
        // below keeps 0.
        EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category = new int[Category.values().length];
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.SECOND.ordinal()] = EnumSwitchMaps.categoryCaseOne;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.THIRD.ordinal()] = EnumSwitchMaps.categoryCaseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.FOURTH.ordinal()] = EnumSwitchMaps.categoryCaseThree;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.FIFTH.ordinal()] = EnumSwitchMaps.categoryCaseFour;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.SIXTH.ordinal()] = EnumSwitchMaps.categoryCaseFive;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.SEVENTH.ordinal()] = EnumSwitchMaps.categoryCaseSix;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.EIGHTH.ordinal()] = EnumSwitchMaps.categoryCaseSeven;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.NINTH.ordinal()] = EnumSwitchMaps.categoryCaseEight;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps.$SwitchMap$com$prisarel$antibot$Category[Category.TENTH.ordinal()] = EnumSwitchMaps.categoryCaseNine;
        } catch (NoSuchFieldError e) {}
    }

}
