package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

public class ThresholdCounter<T> {

    private final Map<T, Integer> counts = new ConcurrentHashMap<>();

    private static int passMask = Integer.reverse(Integer.MIN_VALUE),
            blockMask = 0 >>> 154 | 0 << -154,
            mergePassMask = Integer.reverse(Integer.MIN_VALUE),
            mergeBlockMask = (0 >>> 176 | 0 << ~176 + 1) & ~0,
            initialCount = Integer.reverse(0),
            increment = 32768 >>> 239 | 32768 << -239;

    private final int maxEntries;

    @Generated
    public ThresholdCounter(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public boolean isWithinLimit(T key, int threshold) {
        return counts.size() <= maxEntries && counts.getOrDefault(key, initialCount) <= threshold
                ? (passMask & 1) != 0
                : (blockMask & 1) != 0;
    }

    public boolean recordAndCheck(T key, int threshold) {
        return counts.size() <= maxEntries && counts.merge(key, increment, Integer::sum) <= threshold
                ? (mergePassMask & 1) != 0
                : (mergeBlockMask & 1) != 0;
    }

    public void reset() {
        counts.clear();
    }
}
