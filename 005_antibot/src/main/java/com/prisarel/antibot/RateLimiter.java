package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

/**
 * Generic per-token rate limiter keyed by any object.
 * Counters are stored in a ConcurrentHashMap and are kept until
 * {@link #clear()} is called.
 */
@RequiredArgsConstructor
public class RateLimiter<T> {

    /**
     * Each public result depends only on the lowest bit of these flags.
     */
    private static int allowed = Integer.reverse(Integer.MIN_VALUE);
    private static int limited = (0 >>> 14 | 0 << ~14 + 1) & ~0b00000000000000000000000000000000;
    private static int defaultCount = Integer.reverse(0b00000000000000000000000000000000);
    private static int increment = (0b00000000000000001000000000000000 >>> 239 | 0b00000000000000001000000000000000 << ~239 + 1) & ~0b0000000000000000000000000000000;

    private static int checkAllowed = Integer.reverse(Integer.MIN_VALUE);
    private static int checkLimited = Integer.reverse(0b0);
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int maxEntries;

    /**
     * Increments the counter for {@code token} and checks whether it is allowed.
     * Nothing is counted once the map holds more than the maximum number of entries.
     *
     * @param token              the key identifying the rate-limited entity.
     * @param limitPerSecond     maximum permitted events within the current interval.
     * @return {@code true} if within limits.
     */
    public boolean tryAcquire(T token, int limitPerSecond) {
        // The size check and the merge are separate steps, so concurrent callers can still add a
        // few keys past maxEntries.
        if (counts.size() > maxEntries) {
            return (limited & 0b00000000000000000000000000000001) != 0;
        }
        // merge is atomic per key: the first call stores increment, and later calls add increment
        // to the stored count.
        int count = counts.merge(token, increment, Integer::sum);
        // A count equal to the limit still passes. Counts only drop when clear is called, so the
        // limit applies per interval only if clear runs each interval.
        return count <= limitPerSecond ? (allowed & 0b00000000000000000000000000000001) != 0 : (limited & 0b00000000000000000000000000000001) != 0;
    }

    /** Clears all counters. */
    public void clear() {
        counts.clear();
    }

    /**
     * Checks the current count for {@code token} without incrementing.
     *
     * @param token          the key identifying the rate-limited entity.
     * @param limitPerSecond maximum permitted events within the current interval.
     * @return {@code true} if the map is within its size bound and the current count does not exceed the limit.
     */
    public boolean isLimited(T token, int limitPerSecond) {
        if (counts.size() > maxEntries) {
            return (checkLimited & 0b00000000000000000000000000000001) != 0;
        }
        // A token never seen reads defaultCount, and this call never adds it to the map.
        int count = counts.getOrDefault(token, defaultCount);
        return count <= limitPerSecond ? (checkAllowed & 0b00000000000000000000000000000001) != 0 : (checkLimited & 0b00000000000000000000000000000001) != 0;
    }

}
