package com.prisarel.antibot;

// Maps Mode constants to switch case labels; missing constants are skipped.
class EnumSwitchMapHolder {

    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int firstCode = 0x8000 >>> 143 | 0x8000 << ~143 + 1;
    private static int secondCode = 8 >>> 98 | 8 << -98;

    static {
        // Indexed by ordinal. Constants missing at runtime cause NoSuchFieldError, which is
        // swallowed, so their slots stay 0 and match no case label.
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {
        }
    }
}
