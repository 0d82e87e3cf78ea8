/*
 * Holds package-wide static ints, each computed once at class load from a literal by a pair of
 * opposite shifts or by Integer.reverse, which flips the bit order, plus int arrays named after
 * enum types.
 */
package com.prisarel.antibot;

class NetworkConstants {

    /**
     * Java keeps only the low five bits of an int shift count, so each pair of opposite shifts by
     * the same count acts as a rotation, and & ~0 leaves the result unchanged.
     */
    static int lowBitMask = (4 >>> 161 | 4 << ~161 + 1) & ~0;
    static int highBitMask = 536870912 >>> 189 | 536870912 << ~189 + 1;
    static int negHighBitMask = Integer.reverse(-1073741824);
    static int bitMaskN = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
    static int minIntMask = Integer.reverse(Integer.MIN_VALUE);
    static int bit30AltMask = Integer.reverse(1073741824);
    static int bit24Mask = (100663296 >>> 249 | 100663296 << -249) & ~0;
    static int bitMaskG = 1073741824 >>> 156 | 1073741824 << ~156 + 1;
    static int negBit28Mask = Integer.reverse(-1610612736);
    static int signBitMask = Integer.reverse(Integer.MIN_VALUE);
    static int bit30Mask = Integer.reverse(1073741824);
    static int bit16Mask = 65536 >>> 143 | 65536 << -143;
    static int bit25Mask = 50331648 >>> 88 | 50331648 << -88;
    static int signBitAltMask = Integer.reverse(Integer.MIN_VALUE);
    static int bit9Mask = 512 >>> 71 | 512 << ~71 + 1;
    /**
     * No code here assigns these arrays, so they start as null.
     */
    static int[] $SwitchMap$com$prisarel$antibot$ProtectionMode;
    static int[] $SwitchMap$com$prisarel$antibot$ActionType;
    static int[] $SwitchMap$com$prisarel$antibot$AttackLevel;
    static int[] $SwitchMap$com$prisarel$antibot$CheckStage;
    static int[] $SwitchMap$com$prisarel$antibot$CheckMode;
    static int[] $SwitchMap$com$prisarel$antibot$CheckResult;
    static int[] $SwitchMap$com$prisarel$antibot$CheckType;
}
