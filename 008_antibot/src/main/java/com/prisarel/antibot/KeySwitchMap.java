package com.prisarel.antibot;

class KeySwitchMap {
    static int[] keyTable;
    private static int lowBit;
    private static int highBit;
    static {
        // 2^20 rotated right by 20 gives 1, and 1024 rotated right by 41 mod 32 = 9 gives 2.
        lowBit = 1048576 >>> 20 | 1048576 << ~20 + 1;
        highBit = (1024 >>> 41 | 1024 << -41) & ~0;
        keyTable = new int[KeyMode.values().length];
        try {
            // Here SECONDARY maps to 1 and PRIMARY to 2. A constant absent at run time leaves 0.
            keyTable[KeyMode.SECONDARY.ordinal()] = lowBit;
        } catch (NoSuchFieldError e) {}
        try {
            keyTable[KeyMode.PRIMARY.ordinal()] = highBit;
        } catch (NoSuchFieldError e) {}
    }
}
