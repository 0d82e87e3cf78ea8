/*
 * Builds two lookup tables, indexed by enum ordinal, that give each ConnectionState and each
 * CheckType constant a case number for switch statements in this package. The case numbers come
 * from private static ints computed with bit expressions. The static block finishes those ints,
 * sizes each table to the enum's current values() length, and stores one entry per named constant.
 * Each store sits in its own try, so a constant missing at run time raises NoSuchFieldError, is
 * caught, and leaves its slot at zero instead of failing class initialization.
 */
package com.prisarel.antibot;

// Maps enum ordinals to the case numbers of switch statements
class EnumSwitchMaps {
    static final int[] $SwitchMap$com$prisarel$antibot$CheckType;
    private static int stateMaskJ;
    private static int stateMaskC;
    private static int stateMaskG;
    private static int stateMaskE;
    static final int[] $SwitchMap$com$prisarel$antibot$ConnectionState;
    private static int stateMaskF;
    private static int stateMaskD;
    /**
     * stateMaskA and stateMaskB are set in field initializers, which run before the static block
     * below, so they already hold their values when the tables read them.
     */
    private static int stateMaskA = (1073741824 >>> 158 | 1073741824 << ~158 + 1) & ~0;
    private static int stateMaskB = 268435456 >>> 123 | 268435456 << ~123 + 1;
    private static int stateMaskI;
    private static int stateMaskH;

    static {
        // The other masks must be assigned here, before the table stores below; a mask read before
        // its assignment would still be zero.
        EnumSwitchMaps.stateMaskC = Integer.reverse(-1073741824);
        EnumSwitchMaps.stateMaskD = 256 >>> 166 | 256 << -166;
        EnumSwitchMaps.stateMaskE = Integer.reverse(Integer.MIN_VALUE);
        EnumSwitchMaps.stateMaskF = 268435456 >>> 251 | 268435456 << ~251 + 1;
        EnumSwitchMaps.stateMaskG = 768 >>> 136 | 768 << ~136 + 1;
        EnumSwitchMaps.stateMaskH = (32768 >>> 205 | 32768 << ~205 + 1) & ~0;
        EnumSwitchMaps.stateMaskI = Integer.reverse(-1610612736);
        EnumSwitchMaps.stateMaskJ = Integer.reverse(1610612736);
        // Sizing from values().length keeps every ordinal in range even if the enum gains
        // constants; ordinals that get no store stay zero.
        $SwitchMap$com$prisarel$antibot$ConnectionState = new int[ConnectionState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.HANDSHAKING.ordinal()] = stateMaskA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.LOGIN.ordinal()] = stateMaskB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.PLAY.ordinal()] = stateMaskC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionState[ConnectionState.CONFIGURATION.ordinal()] = stateMaskD;
        } catch (NoSuchFieldError e) {}
        // The CheckType table is filled the same way, taking its case numbers from masks E through
        // J.
        $SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.NICKNAME.ordinal()] = EnumSwitchMaps.stateMaskE;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.PING.ordinal()] = stateMaskF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.JOIN.ordinal()] = stateMaskG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CAPTCHA.ordinal()] = stateMaskH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.MOVEMENT.ordinal()] = stateMaskI;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckType[CheckType.CHAT.ordinal()] = stateMaskJ;
        } catch (NoSuchFieldError e) {}
    }
}
