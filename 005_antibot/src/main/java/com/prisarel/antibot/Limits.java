/*
 * Exposes two integer limits as public constants, set once at class load from the private raw
 * values.
 */
package com.prisarel.antibot;

public class Limits {

    public static final int firstLimit;
    public static final int secondLimit;

    private static int rawFirst = (1161756672 >>> 111 | 1161756672 << -111) & ~0;
    private static int rawSecond = 3072 >>> 201 | 3072 << -201;
     static {
         firstLimit = rawFirst;
         secondLimit = rawSecond;
    }
}
