/*
 * Exposes two int thresholds, copied once from private statics when the class initializes.
 */
package com.prisarel.antibot;

public class Thresholds {
    public static final int HIGH_THRESHOLD;
    public static final int LOW_THRESHOLD;

    private static int lowValue = Integer.reverse(2119237632);
    private static int highValue = Integer.reverse(1610612736);

    static {
        // Works because static initializers run in textual order, so highValue and lowValue are
        // already assigned here.
        HIGH_THRESHOLD = highValue;
        LOW_THRESHOLD = lowValue;
    }
}
