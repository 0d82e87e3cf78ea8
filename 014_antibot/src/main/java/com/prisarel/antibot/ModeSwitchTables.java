/*
 * Builds four int tables, one each for CheckMode, ProtectionLevel, ToggleState and ActionType.
 * Each table is sized to its enum's constant count and indexed by constant ordinal. The static
 * initializer first computes the private int fields, which exist only to supply table entries, and
 * then fills each table. Every table is therefore complete before any other code can read it. If a
 * constant is absent at run time, its slot stays zero instead of class initialization failing.
 */
package com.prisarel.antibot;

class ModeSwitchTables {

    private static int allowCase;
    private static int denyCase;
    static final int[] $SwitchMap$com$prisarel$antibot$ProtectionLevel;
    static final int[] $SwitchMap$com$prisarel$antibot$ActionType;
    private static int blacklistCase;
    private static int enabledCase;
    private static int denyActionCase;
    private static int kickCase;
    private static int mediumCase;
    private static int disabledCase;
    static final int[] $SwitchMap$com$prisarel$antibot$CheckMode;
    /**
     * The shift pair acts as a rotation of the left operand, because Java keeps only the low five
     * bits of an int shift count. The field initializers use this pattern or Integer.reverse,
     * which mirrors the bit order.
     */
    private static int noneCase = 4 >>> 34 | 4 << ~34 + 1;
    private static int partialCase = (2048 >>> 10 | 2048 << -10) & ~0;
    private static int highCase;
    private static int lowCase;
    private static int maximumCase;
    static final int[] $SwitchMap$com$prisarel$antibot$ToggleState;
    private static int allowActionCase;

    static {
        denyCase = Integer.reverse(-1073741824);
        allowCase = Integer.reverse(Integer.MIN_VALUE);
        lowCase = 128 >>> 102 | 128 << ~102 + 1;
        highCase = (12288 >>> 236 | 12288 << -236) & ~0;
        mediumCase = Integer.reverse(536870912);
        maximumCase = 327680 >>> 112 | 327680 << -112;
        disabledCase = 2 >>> 33 | 2 << -33;
        enabledCase = 4 >>> 97 | 4 << ~97 + 1;
        allowActionCase = (128 >>> 167 | 128 << -167) & ~0;
        denyActionCase = Integer.reverse(1073741824);
        kickCase = Integer.reverse(-1073741824);
        blacklistCase = Integer.reverse(536870912);
        // Sizing from values().length covers every ordinal, so a lookup by any existing constant's
        // ordinal stays in range. Slots that get no assignment keep the default 0.
        $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
        try {
            // Each store is guarded on its own. If the named constant no longer exists,
            // referencing it raises NoSuchFieldError, the empty catch swallows it, and the
            // remaining stores still run.
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.NONE.ordinal()] = noneCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PARTIAL.ordinal()] = partialCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FULL.ordinal()] = denyCase;
        } catch (NoSuchFieldError e) {}
        // Filled in the same way as the CheckMode table: one guarded store per constant, with case
        // values taken from the fields computed above.
        $SwitchMap$com$prisarel$antibot$ProtectionLevel = new int[ProtectionLevel.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionLevel[ProtectionLevel.OFF.ordinal()] = allowCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionLevel[ProtectionLevel.LOW.ordinal()] = lowCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionLevel[ProtectionLevel.MEDIUM.ordinal()] = highCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionLevel[ProtectionLevel.HIGH.ordinal()] = mediumCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionLevel[ProtectionLevel.MAXIMUM.ordinal()] = maximumCase;
        } catch (NoSuchFieldError e) {}
        // Two guarded stores; any ToggleState constant not named here keeps case number 0.
        $SwitchMap$com$prisarel$antibot$ToggleState = new int[ToggleState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ToggleState[ToggleState.ENABLED.ordinal()] = disabledCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ToggleState[ToggleState.DISABLED.ordinal()] = enabledCase;
        } catch (NoSuchFieldError e) {}
        // Four guarded stores, one per named ActionType constant. This is the last table, so the
        // initializer ends once it is filled.
        $SwitchMap$com$prisarel$antibot$ActionType = new int[ActionType.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ActionType[ActionType.ALLOW.ordinal()] = allowActionCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ActionType[ActionType.DENY.ordinal()] = denyActionCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ActionType[ActionType.KICK.ordinal()] = kickCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ActionType[ActionType.BLACKLIST.ordinal()] = blacklistCase;
        } catch (NoSuchFieldError e) {}
    }
}
