/*
 * Builds a static table, indexed by Mode ordinal, that a switch over Mode reads. FIRST maps to 1
 * and SECOND to 2, since Integer.reverse moves the single set bit to bits 0 and 1. Each slot is
 * set in its own try, so a missing constant leaves that slot at its default 0.
 */
package com.prisarel.antibot;

class ModeSwitchMap3 {

    private static int firstCode;
    private static int secondCode;
    static final int[] $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];

    static {
        firstCode  = Integer.reverse( -2147483648);
        secondCode = Integer.reverse(1073741824);
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {
            // constant not present at runtime
        }
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {
            // constant not present at runtime
        }
    }
}
