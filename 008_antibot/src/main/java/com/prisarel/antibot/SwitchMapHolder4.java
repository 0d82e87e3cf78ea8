/*
 * Fills the VerificationState switch array in SwitchMapHolder21 when this class is initialized.
 * PENDING and VERIFIED map to the case numbers CODE_A and CODE_B.
 */
package com.prisarel.antibot;

class SwitchMapHolder4 {

    private static int seedA;

    private static int seedB;

    static int[] lookupTable;


    static {
        // Case numbers 1 and 2, written as bit operations
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
        // The array has one slot per VerificationState constant, and any constant not set below
        // reads as 0.
        SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$VerificationState = new int[VerificationState.values().length];
        try {
            // If a constant is missing at runtime, the caught NoSuchFieldError leaves its slot at
            // 0 and initialization continues.
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$VerificationState[VerificationState.PENDING.ordinal()] = SwitchMapHolder21.CODE_A;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$VerificationState[VerificationState.VERIFIED.ordinal()] = SwitchMapHolder21.CODE_B;
        } catch (NoSuchFieldError e) {}
    }
}
