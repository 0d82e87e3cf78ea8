package com.prisarel.antibot;

class SectionSwitchMap {

    private static int flagA = Integer.reverse(Integer.MIN_VALUE);
    private static int flagB = Integer.reverse(1073741824);
    private static int flagC = (24576 >>> 45 | 24576 << -45) & ~0;
}
