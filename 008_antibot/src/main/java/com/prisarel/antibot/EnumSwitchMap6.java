/*
 * Builds a lookup table from each InitType constant's ordinal to a case number from 1 to 4, so a
 * switch over InitType can index it by ordinal.
 */
package com.prisarel.antibot;

@SuppressWarnings("all")
class EnumSwitchMap6
{
    static final int[] codeE;

    static {
        // Sized by values() so every ordinal is a valid index, and unlisted constants stay 0.
        codeE = new int[InitType.values().length];
        // Each assignment has its own try, so a constant missing at run time skips only its own
        // entry.
        try {
            codeE[InitType.INSERT.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            codeE[InitType.APPEND.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            codeE[InitType.PREPEND.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        try {
            codeE[InitType.REPLACE.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
    }
}
