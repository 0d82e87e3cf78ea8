/*
 * Fills the switch lookup arrays held in MaskConstants when this class is initialized. Ten case
 * numbers go into MaskConstants fields, then one array for ConnectionPhase and one for CheckType
 * maps each constant's ordinal to its case number. A slot left unset keeps the default 0.
 */
package com.prisarel.antibot;

class BitMaskConstants {

    private static int topBitMask;

    private static int midMask;

    private static int lowMask;

    private static int highMask;

    private static int blockMask;

    private static int wordMask;

    static int[] signMaskTable;

    static int[] indexTable;


    static {
        // Case numbers 1, 1, 2 ... 9, written as bit operations
        MaskConstants.maskA = Integer.reverse(Integer.MIN_VALUE);
        // Each pair x >>> n | x << -n rotates x right by n, and Java uses only the low five bits
        // of a shift distance. Integer.reverse flips the bit order.
        MaskConstants.maskB = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        MaskConstants.maskC = Integer.reverse(1073741824);
        MaskConstants.maskD = 3145728 >>> 244 | 3145728 << -244;
        MaskConstants.maskE = 1048576 >>> 242 | 1048576 << -242;
        MaskConstants.maskF = (640 >>> 231 | 640 << -231) & ~0;
        MaskConstants.maskG = Integer.reverse(1610612736);
        MaskConstants.maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        MaskConstants.maskI = (2097152 >>> 50 | 2097152 << -50) & ~0;
        MaskConstants.maskJ = Integer.reverse(-1879048192);
        // The array has one slot per ConnectionPhase constant, and only the LOGIN slot gets a
        // non-zero value.
        MaskConstants.$SwitchMap$com$prisarel$antibot$ConnectionPhase = new int[ConnectionPhase.values().length];
        try {
            // Catching NoSuchFieldError means that if a constant is missing when the code runs,
            // its slot stays 0 and class initialization still succeeds.
            MaskConstants.$SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.LOGIN.ordinal()] = MaskConstants.maskA;
        } catch (NoSuchFieldError e) {}
        // There are nine CheckType entries, set in order maskB through maskJ, and each uses the
        // same catch so one missing constant does not stop the rest.
        MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.PING.ordinal()] = MaskConstants.maskB;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.HANDSHAKE.ordinal()] = MaskConstants.maskC;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.LOGIN.ordinal()] = MaskConstants.maskD;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.CHAT.ordinal()] = MaskConstants.maskE;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.MOVEMENT.ordinal()] = MaskConstants.maskF;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.GRAVITY.ordinal()] = MaskConstants.maskG;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.CAPTCHA.ordinal()] = MaskConstants.maskH;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.SETTINGS.ordinal()] = MaskConstants.maskI;
        } catch (NoSuchFieldError e) {}
        try {
            MaskConstants.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.KEEP_ALIVE.ordinal()] = MaskConstants.maskJ;
        } catch (NoSuchFieldError e) {}
    }
}
