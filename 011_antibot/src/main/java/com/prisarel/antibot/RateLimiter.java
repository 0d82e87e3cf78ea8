/*
 * Counts hits per key in a concurrent map and compares them with a limit the caller supplies. Once
 * the map holds more than maxKeys keys, every check fails until reset clears it.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter<T> {

    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int maxKeys;

    /**
     * The size check comes first, so a full map returns false without counting. Otherwise merge
     * adds timeSeedG, which is 1. It returns false (firstFilter is 0) once the new count exceeds
     * limit, and true (zeroOffset is 1) otherwise. With limit 3, the fourth call for a key returns
     * false but still raises its count to 4.
     */
    public boolean allowIncrement(T key, int limit) {
        if (counts.size() > maxKeys || counts.merge(key, timeSeedG,
                Integer::sum) > limit ) return (firstFilter & 1) != 0;
        return (zeroOffset & 1) != 0;
    }

    public RateLimiter(int maxKeys) {
        this.maxKeys = maxKeys;
    }

    /**
     * Reads without counting; a missing key counts as timeSeedD, which is 0. It returns false
     * (intSeedF is 0) when the key is over limit or the map is over maxKeys, and true (seedE is 1)
     * otherwise.
     */
    public boolean isWithinLimit(T key, int limit) {
        if (counts.size() > maxKeys || counts.getOrDefault(key, timeSeedD)
                > limit) return (intSeedF & 1) != 0;
        return (seedE & 1) != 0;
    }

    public void reset() {
        counts.clear();
    }

    private static int timeSeedG = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroOffset = (4 >>> 226 | 4 << -226) & ~0;
    private static int firstFilter;
    private static int timeSeedD;
    private static int seedE;
    private static int intSeedF;

    static {
        firstFilter = Integer.reverse(0);
        timeSeedD = Integer.reverse(0);
        // 4194304 is 2^22, and rotating it right by 22 gives 1: ~118 + 1 is -118, which is 10 mod
        // 32, and the left shift by 10 overflows to 0.
        seedE = (4194304 >>> 118 | 4194304 << ~118 + 1) & ~0;
        intSeedF = Integer.reverse(0);
    }
}
