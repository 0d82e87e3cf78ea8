package com.prisarel.antibot;

class ProtocolSwitchMap {

    private static int flagA = Integer.reverse(Integer.MIN_VALUE);
    private static int flagB = Integer.reverse(1073741824);
}
