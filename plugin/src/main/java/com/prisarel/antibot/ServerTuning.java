/*
 * Static tuning values that read 0 until assigned; any class can write tickRate and sampleSize.
 */
package com.prisarel.antibot;

public class ServerTuning {

    public static int tickRate;

    private static int threshold;

    public static int sampleSize;
}
