/*
 * Counts hits per key in a concurrent map and answers whether a key is within a caller-given
 * limit, with a cap on how many distinct keys may be tracked. TryAcquire records a hit, canAcquire
 * only looks, and counts only go back to zero through clear.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter2<T> {
    private final int maxKeys;
    private static int allowBits;
    private static int zeroCount;
    private static int denyPeekBits;
    private static int denyBits;
    private static int allowPeekBits;
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private static int increment = Integer.reverse(Integer.MIN_VALUE);

    public RateLimiter2(int maxKeys) {
        this.maxKeys = maxKeys;
    }

    // Counts a hit for the key; denies once the limit is exceeded or too many keys are tracked.
    public boolean tryAcquire(T key, int limit) {
        // The size check runs before merge, so a new key is admitted at size maxKeys; with maxKeys
        // 2 and two keys tracked, a third gets in, and at size 3 every call is denied and nothing
        // more is counted until clear. AllowBits is 1 and denyBits 0, so the result is true or
        // false.
        return counts.size() <= maxKeys && counts.merge(key, increment, Integer::sum) <= limit ? (allowBits & 1) != 0 : (denyBits & 1) != 0;
    }

    public void clear() {
        counts.clear();
    }

    public boolean canAcquire(T key, int limit) {
        // Compares the current count with ≤ without adding a hit: with limit 3 and count 3 this
        // returns true, while the next tryAcquire would count 4 and deny.
        return counts.size() <= maxKeys && counts.getOrDefault(key, zeroCount) <= limit ? (allowPeekBits & 1) != 0 : (denyPeekBits & 1) != 0;
    }

    static {
        allowBits = Integer.reverse(Integer.MIN_VALUE);
        denyBits = (0 >>> 218 | 0 << -218) & ~0;
        zeroCount = Integer.reverse(0);
        allowPeekBits = Integer.reverse(Integer.MIN_VALUE);
        denyPeekBits = (0 >>> 148 | 0 << -148) & ~0;
    }
}
