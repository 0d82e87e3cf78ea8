/*
 * Counts hits per key in a concurrent map and answers whether a key's count stays within the limit
 * passed to each call. The constructor's limit instead caps how many distinct keys may be tracked:
 * once the map holds more entries than that, both queries return a fixed result without counting.
 * Each boolean is the low bit of a static int field set in the static initializer. reset empties
 * the map and restarts every count.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyedRateLimiter<T> {

    private final int limit;
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();

    public KeyedRateLimiter(int limit) {
        this.limit = limit;
    }

    public void reset() {
        counts.clear();
    }

    // counts the key and returns true if still within limit
    public boolean tryConsume(T key, int limit) {
        // Once the cap is exceeded, this returns before merge, so no key, new or already present,
        // is counted until reset.
        if (counts.size() > this.limit) {
            return (denyResult & 1) != 0;
        }
        // merge adds increment atomically and returns the new total, so concurrent calls for one
        // key each see a distinct count.
        int current = counts.merge(key, increment, Integer::sum);
        return current <= limit ? (allowResult & 1) != 0 : (denyResult & 1) != 0;
    }

    public boolean isWithinLimit(T key, int limit) {
        if (counts.size() > this.limit) {
            return (overLimitResult & 1) != 0;
        }
        // A key never consumed reads as initialCount, so it is tested against the limit without
        // being added to the map.
        return counts.getOrDefault(key, initialCount) <= limit ? (withinLimitFlag & 1) != 0 : (overLimitResult & 1) != 0;
    }

    private static int increment = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;

    private static int initialCount;

    private static int allowResult;

    private static int denyResult;

    private static int withinLimitFlag;

    private static int overLimitResult;

    static {
        allowResult = (268435456 >>> 92 | 268435456 << -92) & ~0;
        denyResult = (0 >>> 70 | 0 << ~70 + 1) & ~0;
        initialCount = Integer.reverse(0);
        withinLimitFlag = Integer.reverse(Integer.MIN_VALUE);
        overLimitResult = (0 >>> 220 | 0 << ~220 + 1) & ~0;
    }
}
