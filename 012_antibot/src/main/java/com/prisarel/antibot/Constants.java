/*
 * Computes two default integers once in private statics and republishes them as public constants.
 */
package com.prisarel.antibot;

public class Constants {
    private static int capacity = 2269056 >>> 134 | 2269056 << ~134 + 1;
    private static int limit = 5120 >>> 106 | 5120 << ~106 + 1;
    public static final int DEFAULT_CAPACITY = capacity;
    public static final int DEFAULT_LIMIT = limit;
}
