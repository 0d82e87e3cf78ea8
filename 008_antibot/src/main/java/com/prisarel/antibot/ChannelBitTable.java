package com.prisarel.antibot;

class ChannelBitTable {
    private static int caseOne;
    private static int caseTwo;
    static int[] scratch;

    // Switch case numbers for ChannelMode, indexed by ordinal; both expressions evaluate to 1 and 2.
    static {
        caseOne = Integer.reverse(Integer.MIN_VALUE);
        caseTwo = 128 >>> 198 | 128 << ~198 + 1;
        // A constant missing at runtime leaves its slot 0, which matches neither case.
        scratch = new int[ChannelMode.values().length];
        try {
            scratch[ChannelMode.PRIMARY.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            scratch[ChannelMode.SECONDARY.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
    }
}
