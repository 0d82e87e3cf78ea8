/*
 * Maps each Mode ordinal to a small case number, FIRST to 1 and SECOND to 2; any other ordinal
 * stays at 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder {

    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int modeAValue = Integer.reverse(Integer.MIN_VALUE);
    private static int modeBValue = Integer.reverse(1073741824);

    static {
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        // Each store is guarded, so a Mode constant missing at run time leaves its slot at 0
        // instead of failing class initialization.
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = modeAValue;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = modeBValue;
        } catch (NoSuchFieldError ignored) {}
    }
}
