/*
 * Fills masks and per-enum lookup arrays on NetworkConstants when this class is initialized. Each
 * mask comes from a literal through either a 32-bit rotate or Integer.reverse. The masks are then
 * stored into four int arrays, one each for CheckMode, CheckStage, CheckResult and CheckType,
 * indexed by constant ordinal. Code that reads those arrays or masks depends on this static
 * initializer having run first.
 */
package com.prisarel.antibot;

class FlagConstants3 {
    static int[] bitFlagD;

    private static int bitFlagA;
    private static int bitFlagB;
    private static int bitFlagC;
    static int[] bitFlagE;
    private static int bitFlagF;

    static {
        // (x >>> n) | (x << -n) rotates x right by n bits. Java uses only the low five bits of an
        // int shift distance, so a large n such as 189 counts modulo 32. ~n + 1 equals -n in two's
        // complement, so both spellings used below give the same rotate.
        NetworkConstants.highBitMask = (0x20000000 >>> 189) | (0x20000000 << ~189 + 1);
        // The trailing & ~0 keeps every bit, so it leaves the rotated value unchanged.
        NetworkConstants.lowBitMask = ((0x4 >>> 161) | (0x4 << ~161 + 1)) & ~0;
        // Integer.reverse mirrors the bit order, moving bit i to bit 31 - i.
        NetworkConstants.negHighBitMask = Integer.reverse(0xC0000000);
        // minIntMask, signBitMask and signBitAltMask all reverse the same literal, so the three
        // always hold equal values.
        NetworkConstants.minIntMask = Integer.reverse(0x80000000);
        // bit30AltMask and bit30Mask reverse the same literal and so are always equal.
        NetworkConstants.bit30AltMask = Integer.reverse(0x40000000);
        NetworkConstants.bit24Mask = ((0x6000000 >>> 249) | (0x6000000 << -249)) & ~0;
        NetworkConstants.bitMaskG = (0x40000000 >>> 156) | (0x40000000 << ~156 + 1);
        NetworkConstants.negBit28Mask = Integer.reverse(0xA0000000);
        NetworkConstants.signBitMask = Integer.reverse(0x80000000);
        NetworkConstants.bit30Mask = Integer.reverse(0x40000000);
        NetworkConstants.bit25Mask = (0x3000000 >>> 88) | (0x3000000 << -88);
        NetworkConstants.signBitAltMask = Integer.reverse(0x80000000);
        NetworkConstants.bit16Mask = (0x10000 >>> 143) | (0x10000 << -143);
        NetworkConstants.bitMaskN = ((0xC0000 >>> 242) | (0xC0000 << ~242 + 1)) & ~0;
        NetworkConstants.bit9Mask = (0x200 >>> 71) | (0x200 << ~71 + 1);

        // Switch tables: map each enum constant's ordinal to its case index
        NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
        // Each store sits in its own try block. If a constant is missing from the enum at run
        // time, the resulting NoSuchFieldError skips only that entry and leaves its slot at 0,
        // while the other entries still fill.
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FIRST.ordinal()] = NetworkConstants.highBitMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECOND.ordinal()] = NetworkConstants.lowBitMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.THIRD.ordinal()] = NetworkConstants.negHighBitMask;
        } catch (NoSuchFieldError ignored) {}
        // Sized by values().length so every ordinal has a slot; ordinals not assigned below keep
        // the default 0.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage = new int[CheckStage.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.FIRST.ordinal()] = NetworkConstants.minIntMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.SECOND.ordinal()] = NetworkConstants.bit30AltMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.THIRD.ordinal()] = NetworkConstants.bit24Mask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.FOURTH.ordinal()] = NetworkConstants.bitMaskG;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.FIFTH.ordinal()] = NetworkConstants.negBit28Mask;
        } catch (NoSuchFieldError ignored) {}
        // The same pattern applies here: one slot per CheckResult constant, and three of them are
        // filled.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckResult = new int[CheckResult.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckResult[CheckResult.FIRST.ordinal()] = NetworkConstants.signBitMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckResult[CheckResult.SECOND.ordinal()] = NetworkConstants.bit30Mask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckResult[CheckResult.THIRD.ordinal()] = NetworkConstants.bit25Mask;
        } catch (NoSuchFieldError ignored) {}
        // CheckType gets four filled entries; any further constants keep 0.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.FIRST.ordinal()] = NetworkConstants.signBitAltMask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.SECOND.ordinal()] = NetworkConstants.bit16Mask;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.THIRD.ordinal()] = NetworkConstants.bitMaskN;
        } catch (NoSuchFieldError ignored) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.FOURTH.ordinal()] = NetworkConstants.bit9Mask;
        } catch (NoSuchFieldError ignored) {}
    }

    static int[] bitFlagG;
    static int[] bitFlagH;
    private static int bitFlagI;
    private static int bitFlagJ;
    private static int bitFlagK;
    private static int bitFlagL;
    private static int bitFlagM;
    private static int bitFlagN;
    private static int bitFlagO;
    private static int bitFlagP;
}
