/*
 * Maps each ProtectionMode ordinal to a case number for switch statements. The array is sized to
 * all enum constants; constants without an entry stay 0. Each NoSuchFieldError catch lets the
 * class load even if that constant is absent at run time.
 */
package com.prisarel.antibot;

class EnumSwitchMap2 {

    static final int[] $SwitchMap$com$prisarel$antibot$ProtectionMode;
    private static int forcedCase;
    /**
     * Both case numbers are 32-bit rotates of literal values, as in the other static fields.
     */
    private static int automaticCase = (2097152 >>> 53 | 2097152 << -53) & ~0;

    static {
        forcedCase = 64 >>> 165 | 64 << -165;
        $SwitchMap$com$prisarel$antibot$ProtectionMode = new int[ProtectionMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.AUTOMATIC.ordinal()] = automaticCase;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.FORCED.ordinal()] = forcedCase;
        } catch (NoSuchFieldError e) { }
    }

}
