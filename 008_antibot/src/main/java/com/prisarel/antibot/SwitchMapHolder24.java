/*
 * Builds a table from SwitchOption ordinal to case number: SECONDARY maps to 1 and PRIMARY to 2.
 * Every other option keeps 0, so a switch can branch on the table value for any option.
 */
package com.prisarel.antibot;

class SwitchMapHolder24 {

    static final int[] optionCases;

    static {
        SwitchMapHolder24.switchValueA = 1;
        SwitchMapHolder24.switchValueB = 2;
        // The array is sized by values().length, so every ordinal indexes in range, and unlisted
        // ordinals default to 0.
        optionCases = new int[SwitchOption.values().length];
        // Each store has its own try block, so if one lookup fails the other entry is still set.
        try {
            SwitchMapHolder24.optionCases[SwitchOption.SECONDARY.ordinal()] = SwitchMapHolder24.switchValueA;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            SwitchMapHolder24.optionCases[SwitchOption.PRIMARY.ordinal()] = SwitchMapHolder24.switchValueB;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }

    private static int switchValueA;
    private static int switchValueB;
}
