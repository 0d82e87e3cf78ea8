/*
 * Maps each Mode constant's ordinal to a case number for switches on Mode: PRIMARY gets firstCode,
 * SECONDARY gets secondCode, and any other ordinal stays 0.
 */
package com.prisarel.antibot;

class ModeSwitchMap {

    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int firstCode = (16 >>> 4 | 16 << ~4 + 1) & ~0;
    private static int secondCode = Integer.reverse(1073741824);

    static {
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            // A NoSuchFieldError from a missing constant is ignored, which leaves that slot at 0.
            $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {
        }
    }
}
