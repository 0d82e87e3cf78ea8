/*
 * Builds the table that maps OperationMode ordinals to case numbers held in SwitchMapHolder5. Each
 * assignment sits in its own NoSuchFieldError catch, so a missing constant leaves its slot zero
 * without aborting the others.
 */
package com.prisarel.antibot;

class ReverseBitsConstants {

    static int[] reversedMasks;
    private static int REVERSED_HIGH_BIT;
    private static int REVERSED_MIN_BIT;

    // Fills the case numbers and the ordinal-to-case table used when switching on OperationMode
    static {
        SwitchMapHolder5.firstCode = Integer.reverse(Integer.MIN_VALUE);
        SwitchMapHolder5.secondCode = Integer.reverse(1073741824);
        SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$OperationMode = new int[OperationMode.values().length];
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$OperationMode[OperationMode.PRIMARY.ordinal()] = SwitchMapHolder5.firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$OperationMode[OperationMode.SECONDARY.ordinal()] = SwitchMapHolder5.secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
