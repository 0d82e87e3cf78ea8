/*
 * Maps each SwitchOption ordinal to a case number: FIRST to 1 and SECOND to 2, with every other
 * ordinal left at 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder5 {
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchOption;
    /**
     * k1 and k2 are initialized before the static block below runs because they come first in the
     * source; Integer.reverse gives 1 and 2.
     */
    static int k1 = Integer.reverse(Integer.MIN_VALUE);
    static int k2 = Integer.reverse(1 << 30);

    static {
        $SwitchMap$com$prisarel$antibot$SwitchOption = new int[SwitchOption.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.FIRST.ordinal()] = k1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.SECOND.ordinal()] = k2;
        } catch (NoSuchFieldError e) {}
    }
}
