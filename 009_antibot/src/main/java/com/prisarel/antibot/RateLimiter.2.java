/*
 * Counts requests per key in a concurrent map, refusing a key once its count passes the maximum or
 * once more than limit keys are held; counts drop only on reset.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter<T> {

    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int limit;

    /**
     * Evaluates to 1, so each tryAcquire adds one to the key's count.
     */
    private static final int step = (0x4000 >>> 14 | 0x4000 << -14) & ~0;

    private static final int deniedValue = (0 >>> 128 | 0 << -128) & ~0;
    private static final int allowedValue = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;

    private static final int initialCount = Integer.reverse(0);

    private static final int withinValue = 16 >>> 100 | 16 << ~100 + 1;
    private static final int deniedValueAlt = 0 >>> 166 | 0 << -166;

    public boolean isUnderLimit(T key, int maxRequests) {
        return counts.size() > limit || counts.getOrDefault(key, initialCount) > maxRequests ? (deniedValueAlt & 1) != 0 : (withinValue & 1) != 0;
    }

    public boolean tryAcquire(T key, int maxRequests) {
        // Merge runs only when the key cap is not exceeded; with maxRequests 3, the fourth call
        // makes the count 4 and returns false.
        return counts.size() > limit || counts.merge(key, step, Integer::sum) > maxRequests ? (deniedValue & 1) != 0 : (allowedValue & 1) != 0;
    }

    public RateLimiter(int limit) {
        this.limit = limit;
    }

    public void reset() {
        counts.clear();
    }
}
