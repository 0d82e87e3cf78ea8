package com.prisarel.antibot;

/**
 * Builds two int lookup tables once, at class initialization, keyed by enum ordinal: indexTable
 * for StatusOption and signTable for ActionType. The static block first computes the private int
 * fields and then writes each one into the slot of a single enum constant. Slots for constants
 * that are not listed stay 0. Each store is guarded, so a constant missing at run time leaves its
 * slot unset instead of failing class initialization. Java class initialization fills the tables
 * before any caller reads them by ordinal.
 */
class BitTables {

    private static int shiftMask;
    private static int fullMask;
    private static int lowMask;
    private static int halfMask;
    private static int midMask;
    private static int highMask;
    private static int countA;
    private static int countB;
    private static int unsignedMask;
    private static int baseMask;
    static int[] indexTable;
    static int[] signTable;

    static {
        // case numbers used by the enum switch tables below
        countB = Integer.reverse(Integer.MIN_VALUE);
        // Each private field is assigned only here, from constant expressions, and is read only by
        // the table stores below.
        unsignedMask = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        fullMask = Integer.reverse(1073741824);
        baseMask = 3145728 >>> 244 | 3145728 << -244;
        shiftMask = 1048576 >>> 242 | 1048576 << -242;
        midMask = (640 >>> 231 | 640 << -231) & ~0;
        lowMask = Integer.reverse(1610612736);
        halfMask = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        highMask = (2097152 >>> 50 | 2097152 << -50) & ~0;
        countA = Integer.reverse(-1879048192);
        // The table is sized by values().length, so every ordinal of the enum indexes within
        // range.
        indexTable = new int[StatusOption.values().length];
        try {
            indexTable[StatusOption.SECOND.ordinal()] = countB;
        } catch (NoSuchFieldError e) {}
        signTable = new int[ActionType.values().length];
        try {
            signTable[ActionType.SECOND.ordinal()] = unsignedMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.THIRD.ordinal()] = fullMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.FOURTH.ordinal()] = baseMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.FIFTH.ordinal()] = shiftMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.SIXTH.ordinal()] = midMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.SEVENTH.ordinal()] = lowMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.EIGHTH.ordinal()] = halfMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.NINTH.ordinal()] = highMask;
        } catch (NoSuchFieldError e) {}
        try {
            signTable[ActionType.TENTH.ordinal()] = countA;
        } catch (NoSuchFieldError e) {}
    }

}
