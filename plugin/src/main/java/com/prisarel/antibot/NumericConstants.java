/*
 * Holds mutable static ints with no initializers, so each one reads as 0 until some code assigns
 * it. Because none is final, none is a compile-time constant, and every read sees the current
 * value. The public fields can be written from any class, but the private ones only from within
 * this class.
 */
package com.prisarel.antibot;

public class NumericConstants {
    static public int maxIdleTicks;
    static private int initialDelay;
    static private int baseDelay;
    static private int maxDelay;
    static private int sampleRate;
    static private int batchSize;
    static public int minRetryDelay;
    static public int bufferLimit;
    static public int connectTimeout;
    static public int readTimeout;
    static public int writeTimeout;
    static private int flushInterval;
    static public int threadCount;
    static private int warmupCount;
    static private int cooldownTicks;
    static private int spawnLimit;
    static public int queueSize;
    static public int retryLimit;
    static private int heartbeatPeriod;
    static public int pollInterval;
    static private int portOffset;
    static public int backoffFactor;
}
