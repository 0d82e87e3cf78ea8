package com.prisarel.antibot;

public class ProtocolLimits {

    private static int firstLimitSource = (704118786 >>> 18 | 704118786 << ~18 + 1) & ~0;
    public static final int firstLimit = firstLimitSource;

    private static int secondLimitSource = Integer.reverse(-1610612736);
    public static final int secondLimit = secondLimitSource;
}
