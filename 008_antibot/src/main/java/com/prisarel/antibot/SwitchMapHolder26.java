/*
 * Fills a table indexed by Mode ordinal so that PRIMARY maps to 1 and SECONDARY to 2, while any
 * other ordinal keeps 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder26 {

    private static int bitMaskA;
    private static int bitMaskB;

    static {
        // 262144 is 2^18; the right shift by 18 gives 1, and the left part moves the bit past bit
        // 31 to 0.
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
        SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            // Each entry sits in its own try, so a constant missing at runtime skips only that
            // entry.
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = SwitchMapHolder21.CODE_A;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = SwitchMapHolder21.CODE_B;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }

}
