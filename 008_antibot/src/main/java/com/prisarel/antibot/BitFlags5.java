/*
 * Builds lookup tables that turn enum ordinals into small integer case labels for switch
 * statements on StatusType and CheckType. The static initializer first computes the label values
 * into MaskConstants fields. It then sizes each table to its enum's constant count and stores a
 * label at each listed constant's ordinal. Ordinals that are not listed keep the default 0.
 */
package com.prisarel.antibot;

class BitFlags5 {

    private static int maskE;
    private static int maskD;
    static int[] tableJ;
    private static int maskC;
    private static int maskG;
    static int[] tableI;
    private static int maskH;
    private static int maskF;
    private static int maskI2;
    private static int maskJ2;
    private static int maskA;
    private static int maskB;

    static {
        // Integer.reverse mirrors the bit order, so a value with only the top bit set becomes one
        // with only bit 0 set, that is 1.
        MaskConstants.maskA = Integer.reverse(Integer.MIN_VALUE);
        // Each shift pair is a 32-bit rotate right, and Java uses only the low five bits of a
        // shift count, so 247 acts as 23 and 2^23 rotated right by 23 gives 1.
        MaskConstants.maskB = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        MaskConstants.maskC = Integer.reverse(1073741824);
        MaskConstants.maskD = 3145728 >>> 244 | 3145728 << -244;
        MaskConstants.maskE = 1048576 >>> 242 | 1048576 << -242;
        MaskConstants.maskF = (640 >>> 231 | 640 << -231) & ~0;
        MaskConstants.maskG = Integer.reverse(1610612736);
        MaskConstants.maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        MaskConstants.maskI = (2097152 >>> 50 | 2097152 << -50) & ~0;
        MaskConstants.maskJ2 = Integer.reverse(-1879048192);

        // Maps enum ordinals to switch case labels
        MaskConstants.statusTypeSwitchMap = new int[StatusType.values().length];
        // Each lookup sits in its own try, so a constant missing at runtime (NoSuchFieldError)
        // leaves only that slot at 0 while the remaining slots are still filled.
        try {
            MaskConstants.statusTypeSwitchMap[StatusType.SECOND.ordinal()] = MaskConstants.maskA;
        } catch (NoSuchFieldError ignored) {}
        MaskConstants.checkTypeSwitchMap = new int[CheckType.values().length];
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.SECOND.ordinal()] = MaskConstants.maskB;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.THIRD.ordinal()] = MaskConstants.maskC;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.FOURTH.ordinal()] = MaskConstants.maskD;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.FIFTH.ordinal()] = MaskConstants.maskE;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.SIXTH.ordinal()] = MaskConstants.maskF;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.SEVENTH.ordinal()] = MaskConstants.maskG;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.EIGHTH.ordinal()] = MaskConstants.maskH;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.NINTH.ordinal()] = MaskConstants.maskI;
        } catch (NoSuchFieldError ignored) {}
        try {
            MaskConstants.checkTypeSwitchMap[CheckType.TENTH.ordinal()] = MaskConstants.maskJ2;
        } catch (NoSuchFieldError ignored) {}
    }
}
