/*
 * Counts attempts per key in a concurrent map and allows a key while its count stays at or under
 * the caller's limit; tryAcquire records the attempt, while wouldAllow only reads the count. Once
 * the map grows past maxSize keys, every call is denied until reset clears all counts, since
 * nothing removes single keys.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter<T> {
    /**
     * Counts only grow: a denied tryAcquire still adds one, so a key past its limit stays denied
     * until reset.
     */
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int maxSize;
    /**
     * Integer.reverse(MIN_VALUE) is 1, the step added per attempt. allowedValue below is also 1,
     * while deniedValue, defaultCount and deniedDefault evaluate to 0.
     */
    private static int increment = Integer.reverse(Integer.MIN_VALUE);
    private static int deniedValue = 0 >>> 163 | 0 << ~163 + 1;
    private static int defaultCount = (0 >>> 25 | 0 << -25) & ~0;
    /**
     * Shift counts are masked to five bits: 32768 >>> 111 is 32768 >>> 15 = 1, and the left shift
     * by 17 overflows to 0, so this is 1.
     */
    private static int allowedDefault = (32768 >>> 111 | 32768 << ~111 + 1) & ~0;
    private static int deniedDefault = Integer.reverse(0);
    private static int allowedValue = Integer.reverse(Integer.MIN_VALUE);

    public boolean wouldAllow(T key, int limit) {
        // The (x & 1) != 0 tests turn 1 into true and 0 into false. An unseen key reads as count
        // 0, so it passes for any limit of 0 or more.
        return this.counts.size() <= this.maxSize && this.counts.getOrDefault(key, defaultCount) <= limit ? (allowedDefault & 1) != 0 : (deniedDefault & 1) != 0;
    }

    public void reset() {
        this.counts.clear();
    }

    public boolean tryAcquire(T key, int limit) {
        // Size is checked before merge. With maxSize 2, a third new key is still admitted at size
        // 2, which raises the size to 3; from then on the size test fails, merge is skipped and
        // every key is denied. With limit 3, one key's fourth call merges to 4 and is denied.
        return this.counts.size() <= this.maxSize && this.counts.merge(key, increment, Integer::sum) <= limit ? (allowedValue & 1) != 0 : (deniedValue & 1) != 0;
    }

    public RateLimiter(int maxSize) {
        this.maxSize = maxSize;
    }
}
