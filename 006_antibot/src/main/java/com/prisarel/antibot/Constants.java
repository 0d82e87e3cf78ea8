/*
 * Exposes two int constants, each fixed at class load from a private shift expression.
 */
package com.prisarel.antibot;

public class Constants {
    private static int firstSource = (1161756672 >>> 239 | 1161756672 << -239 ) & ~0;
    private static int secondSource = 20480 >>> 44 | 20480 << -44;
    public static final int firstValue = firstSource;
    public static final int secondValue = secondSource;
}
