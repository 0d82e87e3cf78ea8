/*
 * Builds two ordinal-indexed tables so that switch statements over Mode and Category can branch on
 * small case numbers. The mask fields only supply the case numbers 1 to 9, and both tables are
 * filled once, when the class is first initialised.
 */
package com.prisarel.antibot;

class BitMasks6 {
    private static int maskH;
    private static int maskJ;
    private static int maskI;
    private static int maskB;
    private static int maskG;
    private static int maskA;
    private static int maskE;
    private static int maskD;
    private static int maskF;
    static int[] switchMapJ;
    static int[] switchMapI;
    private static int maskC;

    // Ordinal lookup tables for switches over Mode and Category
    static {
        maskA = 1;
        maskB = 1;
        maskC = 2;
        maskD = 3;
        maskE = 4;
        maskF = 5;
        maskG = 6;
        maskH = 7;
        maskI = 8;
        maskJ = 9;
        // Only Mode.SECOND gets a case number (1); every other Mode ordinal stays 0, which a
        // switch treats as its default branch.
        switchMapJ = new int[Mode.values().length];
        // Each assignment has its own try, so a constant absent at run time throws
        // NoSuchFieldError, is skipped, and the remaining entries still get filled.
        try {
            switchMapJ[Mode.SECOND.ordinal()] = maskA;
        } catch (NoSuchFieldError e) {
        }
        switchMapI = new int[Category.values().length];
        try {
            // Category.SECOND maps to 1 and each later constant to one more, up to TENTH at 9; any
            // Category not listed keeps 0.
            switchMapI[Category.SECOND.ordinal()] = maskB;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.THIRD.ordinal()] = maskC;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.FOURTH.ordinal()] = maskD;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.FIFTH.ordinal()] = maskE;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.SIXTH.ordinal()] = maskF;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.SEVENTH.ordinal()] = maskG;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.EIGHTH.ordinal()] = maskH;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.NINTH.ordinal()] = maskI;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapI[Category.TENTH.ordinal()] = maskJ;
        } catch (NoSuchFieldError e) {
        }
    }
}
