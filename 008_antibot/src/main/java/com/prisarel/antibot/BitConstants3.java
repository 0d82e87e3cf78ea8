/*
 * Populates the CodeType lookup table in SwitchMapHolder5 once, when this class is first
 * initialized.
 */
package com.prisarel.antibot;

class BitConstants3 {

    // Fills the switch-map table used when switching over CodeType
    static {
        // Integer.reverse moves bit 31 to bit 0, so firstCode is 1; the next line moves bit 30 to
        // bit 1, so secondCode is 2.
        SwitchMapHolder5.firstCode = Integer.reverse(Integer.MIN_VALUE);
        SwitchMapHolder5.secondCode = Integer.reverse(0x40000000);
        // The array is sized by the runtime enum, so every ordinal indexes in range, and any slot
        // left unset reads 0.
        SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CodeType = new int[CodeType.values().length];
        try {
            // The error is swallowed so a constant missing at runtime leaves only its own slot at
            // 0.
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CodeType[CodeType.FIRST.ordinal()] = SwitchMapHolder5.firstCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CodeType[CodeType.SECOND.ordinal()] = SwitchMapHolder5.secondCode;
        } catch (NoSuchFieldError e) {
        }
    }

    private static int bitTwo;
    private static int bitOne;
}
