/*
 * Counts uses per key in a concurrent map, allowing a key while its count is within a limit and
 * the map holds at most maxSize keys.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RateLimiter<T> {

    private final int maxSize;
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private static int allow = 1024 >>> 10 | 1024 << ~10 + 1;
    private static int deny = 0 >>> 65 | 0 << ~65 + 1;
    private static int allowAcquire = Integer.reverse(Integer.MIN_VALUE);
    private static int denyAcquire = Integer.reverse(0);
    private static int startZero = 0 >>> 90 | 0 << ~90 + 1;
    private static int add = 1 >>> 96 | 1 << ~96 + 1;

    public boolean wouldAllow(T key, int maxCount) {
        return counts.size() <= maxSize && counts.getOrDefault(key, startZero) <= maxCount
                ? (allow & 1) != 0
                : (deny & 1) != 0;
    }

    public boolean tryAcquire(T key, int maxCount) {
        // merge adds 1 before comparing, so with maxCount 2 the calls return true, true, false;
        // past maxSize keys merge is skipped and all calls fail until reset.
        return counts.size() <= maxSize && counts.merge(key, add, Integer::sum) <= maxCount
                ? (allowAcquire & 1) != 0
                : (denyAcquire & 1) != 0;
    }

    public void reset() {
        counts.clear();
    }
}
