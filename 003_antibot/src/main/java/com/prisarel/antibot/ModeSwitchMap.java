/*
 * Builds a table from each Mode constant's ordinal to case number 1, 2 or 3.
 */
package com.prisarel.antibot;

class ModeSwitchMap {

    private static int secondCase;
    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int thirdCase;
    private static int firstCase = 1;

    static {
        secondCase = 2;
        thirdCase = 3;
        // maps each constant's ordinal to its case index
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        // A constant absent at run time raises NoSuchFieldError, which is ignored and leaves that
        // slot at 0, the default case; e.g. SECOND's slot holds 2.
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = thirdCase;
        } catch (NoSuchFieldError e) {}
    }
}
