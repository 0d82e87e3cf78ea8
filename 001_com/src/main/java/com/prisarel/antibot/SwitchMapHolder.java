/*
 * Builds a table from HandlerMode ordinals to case codes for switching over HandlerMode, sized by
 * the number of enum constants.
 */
package com.prisarel.antibot;

class SwitchMapHolder {

    static final int[] $SwitchMap$com$prisarel$antibot$HandlerMode;
    private static int firstCaseCode = Integer.reverse(Integer.MIN_VALUE);
    private static int secondCaseCode = Integer.reverse(1073741824);

    static {
        // Each assignment is guarded on its own: if a constant is missing, NoSuchFieldError is
        // swallowed and its slot stays zero.
        $SwitchMap$com$prisarel$antibot$HandlerMode = new int[HandlerMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$HandlerMode[HandlerMode.PRIMARY.ordinal()] = firstCaseCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$HandlerMode[HandlerMode.SECONDARY.ordinal()] = secondCaseCode;
        } catch (NoSuchFieldError e) {}
    }
}
