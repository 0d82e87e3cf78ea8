package com.prisarel.antibot;

public class IntConstants {
    public static final int HIGH_MASK;
    public static final int LOW_MASK;
    private static int highMaskValue;
    private static int lowMaskValue;

    static {
        highMaskValue = Integer.reverse(-1610612736);
        lowMaskValue = Integer.reverse(2119237632);
        HIGH_MASK = highMaskValue;
        LOW_MASK = lowMaskValue;
    }
}
