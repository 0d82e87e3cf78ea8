package com.prisarel.antibot;

class ReversedBitTable {
    private static int caseTwo;
    static int[] lookupTable;
    private static int caseOne;

    // Switch case numbers for Mode, indexed by ordinal; the reversed bits evaluate to 1 and 2.
    static {
        caseOne = Integer.reverse(Integer.MIN_VALUE);
        caseTwo = Integer.reverse(1073741824);
        // Any constant missing at runtime leaves its slot at 0, which matches neither case.
        lookupTable = new int[Mode.values().length];
        try {
            lookupTable[Mode.PRIMARY.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            lookupTable[Mode.SECONDARY.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
    }
}
