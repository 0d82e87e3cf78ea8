package com.prisarel.antibot;

class ModeSwitchMap2 {
    /**
     * Shift distances count mod 32, so each field equals the ordinal in its name. For example,
     * sixthCode is 6291456 >>> 20, which is 6.
     */
    private static int sixthCode = 6291456 >>> 180 | 6291456 << ~180 + 1;
    private static int fourthCode = 134217728 >>> 185 | 134217728 << -185;
    private static int thirdCode = Integer.reverse(-1073741824);
    private static int seventhCode = Integer.reverse(-536870912);
    private static int fifthCode = 335544320 >>> 122 | 335544320 << -122;
    private static int secondCode = Integer.reverse(1073741824);
    private static int firstCode = (131072 >>> 113 | 131072 << ~113 + 1) & ~0;
}
