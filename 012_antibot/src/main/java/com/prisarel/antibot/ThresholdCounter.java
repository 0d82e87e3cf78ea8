/*
 * Counts occurrences per key in a concurrent map and checks each count against a threshold the
 * caller passes in. Once the map holds more than limit distinct keys, it refuses every key.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ThresholdCounter<T> {
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private static int allowedFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int deniedFlag = Integer.reverse(0);
    private static int zero = Integer.reverse(0);
    private static int step = 16384 >>> 46 | 16384 << -46;
    private static int allowedBits = (1073741824 >>> 94 | 1073741824 << ~94 + 1) & ~0;
    private static int deniedBits = Integer.reverse(0);

    private final int limit;

    public void clear() {
        counts.clear();
    }

    public boolean isWithinLimit(T key, int threshold) {
        // When the map is over the limit, this returns bit 0 of deniedBits without looking up the
        // key; an absent key reads as zero.
        if (counts.size() > limit) return (deniedBits & 1) != 0;
        int value = counts.getOrDefault(key, zero);
        return value <= threshold ? (allowedBits & 1) != 0 : (deniedBits & 1) != 0;
    }

    public boolean incrementAndCheck(T key, int threshold) {
        if (counts.size() > limit) return (deniedFlag & 1) != 0;
        // merge adds step atomically, storing step itself for a new key, so concurrent callers
        // never lose an increment.
        int newValue = counts.merge(key, step, Integer::sum);
        return newValue <= threshold ? (allowedFlag & 1) != 0 : (deniedFlag & 1) != 0;
    }
}
