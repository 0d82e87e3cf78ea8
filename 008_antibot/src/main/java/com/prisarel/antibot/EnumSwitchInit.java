package com.prisarel.antibot;

class EnumSwitchInit {

    // Fills the ordinal lookup tables used by switches over these enums
    static {
        // Each mask becomes a small case label and must be set before the tables below read it.
        // Rotating MIN_VALUE left by 1 gives 1, rotating 4 left by 31 gives 2, and reversing
        // 0xC0000000 gives 3.
        BitMasks2.highBitMask = Integer.rotateLeft(Integer.MIN_VALUE, 1);
        BitMasks2.lowBitMask = Integer.rotateLeft(4, 31) & ~0;
        BitMasks2.negHighBitMask = Integer.reverse(-1 << 30);
        // ActionType labels run from 1 to 5. For example, 0x06000000 rotated left by 7 wraps bits
        // 25 and 26 to bits 0 and 1, giving 3, and reversing 0xA0000000 gives 5.
        BitMasks2.minIntMask = Integer.reverse(Integer.MIN_VALUE);
        BitMasks2.bit30AltMask = Integer.reverse(Integer.MIN_VALUE >>> 1);
        BitMasks2.bit24Mask = Integer.rotateLeft(100663296, 7) & ~0;
        BitMasks2.bitMaskG = Integer.rotateLeft(Integer.MIN_VALUE >>> 1, 4);
        BitMasks2.negBit28Mask = Integer.reverse(-1610612736);
        // CheckStage labels run from 1 to 3 and AttackLevel labels from 1 to 4; (MIN_VALUE >>> 31)
        // << 2 is 4.
        BitMasks2.signBitMask = Integer.reverse(Integer.MIN_VALUE);
        BitMasks2.bit30Mask = Integer.reverse(Integer.MIN_VALUE >>> 1);
        BitMasks2.bit25Mask = Integer.rotateLeft(50331648, 8);
        BitMasks2.signBitAltMask = Integer.reverse(Integer.MIN_VALUE);
        BitMasks2.bit16Mask = Integer.rotateLeft(Integer.MIN_VALUE >>> 15, 17);
        BitMasks2.bitMaskN = Integer.rotateLeft(786432, 14) & ~0;
        BitMasks2.bit9Mask = (Integer.MIN_VALUE >>> 31) << 2;
        // The table is sized by values().length so every ordinal is in range. Entries never set
        // stay 0, which matches no case label.
        BitMasks2.$SwitchMap$com$prisarel$antibot$ProtectionMode = new int[ProtectionMode.values().length];
        try {
            // A constant missing at run time throws NoSuchFieldError. Catching it per entry leaves
            // only that slot at 0, so the remaining entries still fill.
            BitMasks2.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.OFF.ordinal()] = BitMasks2.highBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.NORMAL.ordinal()] = BitMasks2.lowBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.STRICT.ordinal()] = BitMasks2.negHighBitMask;
        } catch (NoSuchFieldError e) {}
        BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType = new int[ActionType.values().length];
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.ALLOW.ordinal()] = BitMasks2.minIntMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.DENY.ordinal()] = BitMasks2.bit30AltMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.KICK.ordinal()] = BitMasks2.bit24Mask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.BLACKLIST.ordinal()] = BitMasks2.bitMaskG;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.WHITELIST.ordinal()] = BitMasks2.negBit28Mask;
        } catch (NoSuchFieldError e) {}
        BitMasks2.$SwitchMap$com$prisarel$antibot$CheckStage = new int[CheckStage.values().length];
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.PENDING.ordinal()] = BitMasks2.signBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.CHECKING.ordinal()] = BitMasks2.bit30Mask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.DONE.ordinal()] = BitMasks2.bit25Mask;
        } catch (NoSuchFieldError e) {}
        BitMasks2.$SwitchMap$com$prisarel$antibot$AttackLevel = new int[AttackLevel.values().length];
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.NONE.ordinal()] = BitMasks2.signBitAltMask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.LOW.ordinal()] = BitMasks2.bit16Mask;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.MEDIUM.ordinal()] = BitMasks2.bitMaskN;
        } catch (NoSuchFieldError e) {}
        try {
            BitMasks2.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.HIGH.ordinal()] = BitMasks2.bit9Mask;
        } catch (NoSuchFieldError e) {}
    }

    private static int maskOneBit;
    private static int maskTwoBits;
    private static int maskLowBit;
    static int[] maskBit24;
    static int[] reversedBit30;
    private static int rotatedBit29;
    private static int reversedMinValue;
    static int[] reversedMaskHigh;
    static int[] shiftedBit30;

    private static int maskBit16;
    private static int reversedBit30Alt;
    private static int reversedMinValueAlt;
    private static int maskBit25;
    private static int maskBit25Alt;
    private static int reversedMaskHighAlt;

    private static int maskBit9;
    private static int reversedBit30Mask;
}
