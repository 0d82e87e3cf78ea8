/*
 * Fills a table at class load, indexed by ModeType ordinal, with a case number for PRIMARY and
 * SECONDARY.
 */
package com.prisarel.antibot;

class EnumSwitchMap3 {
    private static int typeAIndex = (16 >>> 36 | 16 << -36) & ~0;
    static final int[] $SwitchMap$com$prisarel$antibot$ModeType;
    private static int typeBIndex = Integer.reverse(1073741824);

    static {
        // Both index fields are set before this block runs, because static initializers run in
        // textual order.
        $SwitchMap$com$prisarel$antibot$ModeType = new int[ModeType.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ModeType[ModeType.PRIMARY.ordinal()] = typeAIndex;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ModeType[ModeType.SECONDARY.ordinal()] = typeBIndex;
        } catch (NoSuchFieldError e) {}
    }
}
