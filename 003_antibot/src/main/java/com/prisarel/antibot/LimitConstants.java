package com.prisarel.antibot;

public class LimitConstants {

    private static int seed = Integer.reverse(-1610612736);
    private static int rawLimit = 17727 >>> 127 | 17727 << -127;

    public static final int PRIMARY_LIMIT = rawLimit;
    public static final int SECONDARY_LIMIT = seed;
}
