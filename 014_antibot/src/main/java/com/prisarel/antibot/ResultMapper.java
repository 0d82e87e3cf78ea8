/*
 * Fills a table indexed by Style ordinal with case numbers for SECOND, THIRD and FOURTH; all other
 * constants stay zero.
 */
package com.prisarel.antibot;

// Maps Style constants to switch case indices
class ResultMapper {

    private static int first = 2 >>> 33 | 2 << ~33 + 1;
    private static int second = Integer.reverse(1073741824);
    static final int[] $SwitchMap$com$prisarel$antibot$Style;
    private static int third = Integer.reverse(-1073741824);

    static {
        $SwitchMap$com$prisarel$antibot$Style = new int[Style.values().length];
        // Separate try blocks let a constant missing from the loaded Style enum, raising
        // NoSuchFieldError, leave only its own slot at zero.
        try {
            $SwitchMap$com$prisarel$antibot$Style[Style.SECOND.ordinal()] = first;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Style[Style.THIRD.ordinal()] = second;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Style[Style.FOURTH.ordinal()] = third;
        } catch (NoSuchFieldError e) {}
    }

}
