/*
 * Builds a table that maps each Stage ordinal to a case number for switch statements: START to 1,
 * CHECK to 2, VERIFY to 3, FINISH to 4. Any other Stage constant keeps 0. Each assignment catches
 * NoSuchFieldError, so if one constant is missing at run time the others still get their numbers.
 */
package com.prisarel.antibot;

class SwitchMapHolder3 {

    private static int firstCode = 0;
    static final int[] $SwitchMap$com$prisarel$antibot$Stage;
    private static int secondCode = 0;
    private static int thirdCode = 0;
    private static int fourthCode = 0;
    static {
        fourthCode = 1;
        firstCode = 2;
        secondCode = 3;
        thirdCode = 4;
        $SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.START.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.CHECK.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.VERIFY.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.FINISH.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
    }
}
