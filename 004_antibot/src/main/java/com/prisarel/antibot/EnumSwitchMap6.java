package com.prisarel.antibot;

class EnumSwitchMap6 {
    // case numbers of the enum switch map (1, 2, 3)
    private static int firstCase = 16 >>> 132 | 16 << -132;
    private static int secondCase;
    private static int thirdCase = (-2147483647 >>> 223 | -2147483647 << ~223 + 1) & ~0;
    static {
        secondCase = 524288 >>> 146 | 524288 << ~146 + 1;
    }
}
