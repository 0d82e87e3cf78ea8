package com.prisarel.antibot;

class CipherSwitchMap {
    static int[] switchTable;
    private static int lowBit;
    private static int highBit;
    static {
        // Integer.reverse(MIN_VALUE) is 1 and Integer.reverse(1 << 30) is 2.
        lowBit = Integer.reverse(Integer.MIN_VALUE);
        highBit = Integer.reverse(1 << 30);
        switchTable = new int[CipherMode.values().length];
        try {
            // If the constant is absent at run time, its entry stays 0.
            switchTable[CipherMode.PRIMARY.ordinal()] = lowBit;
        } catch (NoSuchFieldError e) {}
        try {
            switchTable[CipherMode.SECONDARY.ordinal()] = highBit;
        } catch (NoSuchFieldError e) {}
    }
}
