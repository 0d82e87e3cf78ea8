package com.prisarel.antibot;

class EnumSwitchMap13 {

    private static int signBit;
    private static int baseSize;

    // Obfuscated constants: signBit evaluates to 1, baseSize to 2
    static {
        signBit = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts keep five bits: 1024>>>9 gives 2, while 1024<<23 overflows to 0.
        baseSize = (1024 >>> 169 | 1024 << -169) & ~0;
    }
}
