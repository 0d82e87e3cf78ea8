/*
 * Fills the mode table in SwitchMapHolder5 when the class loads, mapping each Mode constant's
 * ordinal to a small code.
 */
package com.prisarel.antibot;

class ConstantsHolder5 {

    static int[] lookupTable;
    private static int highBitMask;
    private static int signBitMask;

    static {
        // Reversing bit 31 moves it to bit 0, giving 1; reversing bit 30 gives bit 1, so
        // secondCode is 2.
        SwitchMapHolder5.firstCode = Integer.reverse(1 << 31);
        SwitchMapHolder5.secondCode = Integer.reverse(1 << 30);
        // The table is sized by the runtime Mode values, and a constant missing at runtime raises
        // NoSuchFieldError, which is swallowed so its slot stays 0.
        SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = SwitchMapHolder5.firstCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = SwitchMapHolder5.secondCode;
        } catch (NoSuchFieldError e) {
        }
    }

}
