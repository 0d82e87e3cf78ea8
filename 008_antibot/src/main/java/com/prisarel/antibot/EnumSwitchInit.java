/*
 * Computes fifteen small integers with bit rotations, reversals and shifts, stores them in
 * NetworkConstants, then writes them into four ordinal-indexed int tables there for
 * ProtectionMode, ActionType, CheckStage and AttackLevel. All of it runs once, when the class is
 * initialised. The field names do not describe the values: every mask here works out to a number
 * from 1 to 5. Each table is indexed by a constant's ordinal and holds a small number for that
 * constant.
 */
package com.prisarel.antibot;

class EnumSwitchInit {

    // Fills the ordinal lookup tables used by switches over these enums
    static {
        // Rotating only the sign bit left by one wraps it round to bit 0, giving 1.
        NetworkConstants.highBitMask = Integer.rotateLeft(Integer.MIN_VALUE, 1);
        // A left rotation by 31 is a right rotation by 1, so 4 becomes 2. ANDing with ~0 (all bits
        // set) leaves it unchanged.
        NetworkConstants.lowBitMask = Integer.rotateLeft(4, 31) & ~0;
        // -1 << 30 sets bits 31 and 30. Reversing moves them to bits 1 and 0, giving 3.
        NetworkConstants.negHighBitMask = Integer.reverse(-1 << 30);
        NetworkConstants.minIntMask = Integer.reverse(Integer.MIN_VALUE);
        // The unsigned shift leaves only bit 30, and reversing puts it at bit 1, giving 2.
        NetworkConstants.bit30AltMask = Integer.reverse(Integer.MIN_VALUE >>> 1);
        // 100663296 has bits 25 and 26 set. Rotating left by 7 wraps them to bits 0 and 1, giving
        // 3.
        NetworkConstants.bit24Mask = Integer.rotateLeft(100663296, 7) & ~0;
        // Bit 30 rotated left by 4 wraps to bit 2, giving 4.
        NetworkConstants.bitMaskG = Integer.rotateLeft(Integer.MIN_VALUE >>> 1, 4);
        // -1610612736 has bits 31 and 29 set. Reversed, they become bits 0 and 2, giving 5.
        NetworkConstants.negBit28Mask = Integer.reverse(-1610612736);
        NetworkConstants.signBitMask = Integer.reverse(Integer.MIN_VALUE);
        NetworkConstants.bit30Mask = Integer.reverse(Integer.MIN_VALUE >>> 1);
        // 50331648 has bits 24 and 25 set, and a left rotation of 8 wraps them to bits 0 and 1,
        // giving 3.
        NetworkConstants.bit25Mask = Integer.rotateLeft(50331648, 8);
        NetworkConstants.signBitAltMask = Integer.reverse(Integer.MIN_VALUE);
        // Bit 16 rotated left by 17 wraps to bit 1, giving 2.
        NetworkConstants.bit16Mask = Integer.rotateLeft(Integer.MIN_VALUE >>> 15, 17);
        // 786432 has bits 18 and 19 set, and rotating left by 14 wraps them to bits 0 and 1,
        // giving 3.
        NetworkConstants.bitMaskN = Integer.rotateLeft(786432, 14) & ~0;
        // The unsigned shift leaves 1, and shifting left by 2 gives 4.
        NetworkConstants.bit9Mask = (Integer.MIN_VALUE >>> 31) << 2;
        // Sized from values() so every ordinal has a slot; a constant not assigned below reads the
        // default 0. The result is OFF 1, NORMAL 2, STRICT 3.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$ProtectionMode = new int[ProtectionMode.values().length];
        // If the constant is absent from the enum loaded at run time, the reference throws
        // NoSuchFieldError. The catch leaves that slot at 0 so initialisation carries on.
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.OFF.ordinal()] = NetworkConstants.highBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.NORMAL.ordinal()] = NetworkConstants.lowBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.STRICT.ordinal()] = NetworkConstants.negHighBitMask;
        } catch (NoSuchFieldError e) {}
        // Ends as ALLOW 1, DENY 2, KICK 3, BLACKLIST 4, WHITELIST 5. The stored numbers follow the
        // assignments, not the ordinals.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType = new int[ActionType.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.ALLOW.ordinal()] = NetworkConstants.minIntMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.DENY.ordinal()] = NetworkConstants.bit30AltMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.KICK.ordinal()] = NetworkConstants.bit24Mask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.BLACKLIST.ordinal()] = NetworkConstants.bitMaskG;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$ActionType[ActionType.WHITELIST.ordinal()] = NetworkConstants.negBit28Mask;
        } catch (NoSuchFieldError e) {}
        // Ends as PENDING 1, CHECKING 2, DONE 3.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage = new int[CheckStage.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.PENDING.ordinal()] = NetworkConstants.signBitMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.CHECKING.ordinal()] = NetworkConstants.bit30Mask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$CheckStage[CheckStage.DONE.ordinal()] = NetworkConstants.bit25Mask;
        } catch (NoSuchFieldError e) {}
        // Ends as NONE 1, LOW 2, MEDIUM 3, HIGH 4.
        NetworkConstants.$SwitchMap$com$prisarel$antibot$AttackLevel = new int[AttackLevel.values().length];
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.NONE.ordinal()] = NetworkConstants.signBitAltMask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.LOW.ordinal()] = NetworkConstants.bit16Mask;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.MEDIUM.ordinal()] = NetworkConstants.bitMaskN;
        } catch (NoSuchFieldError e) {}
        try {
            NetworkConstants.$SwitchMap$com$prisarel$antibot$AttackLevel[AttackLevel.HIGH.ordinal()] = NetworkConstants.bit9Mask;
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
