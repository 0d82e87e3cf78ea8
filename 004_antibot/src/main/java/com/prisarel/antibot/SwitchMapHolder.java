/*
 * Maps each SwitchMode ordinal to a switch case number: PRIMARY gets 1, SECONDARY gets 2, and any
 * other constant keeps 0. The NoSuchFieldError catches let the table still build when a constant
 * is absent from the enum at runtime.
 */
package com.prisarel.antibot;

class SwitchMapHolder {
    private static int secondaryCase;
    private static int primaryCase;
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchMode;

    static {
        primaryCase = Integer.reverse(Integer.MIN_VALUE);
        secondaryCase = Integer.reverse(1073741824);
        $SwitchMap$com$prisarel$antibot$SwitchMode = new int[SwitchMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.PRIMARY.ordinal()] = primaryCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.SECONDARY.ordinal()] = secondaryCase;
        } catch (NoSuchFieldError e) {}
    }
}
