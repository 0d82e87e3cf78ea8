/*
 * Builds a table indexed by Mode ordinal that holds a code for FIRST and for SECOND. An entry
 * whose constant is missing at run time stays zero, because NoSuchFieldError is caught.
 */
package com.prisarel.antibot;

class EnumSwitchMap2 {
    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    private static int firstCode = 16777216 >>> 56 | 16777216 << ~56 + 1;
    private static int secondCode = Integer.reverse(1073741824);

    static {
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
