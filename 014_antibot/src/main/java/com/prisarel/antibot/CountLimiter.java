/*
 * Counts calls per key in a concurrent map and tells whether a key is still within a limit the
 * caller passes each time; once the map holds more than maxSize keys every check fails until reset
 * clears all counts.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountLimiter<T> {

    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int maxSize;

    public CountLimiter(int maxSize) {
        this.maxSize = maxSize;
    }

    public void reset() {
        this.counts.clear();
    }

    public boolean isWithin(T key, int maxCount) {
        // The test is strictly greater-than, so maxSize + 1 keys can be stored: with maxSize 2, a
        // third new key is still counted, and only the call after that fails.
        if (counts.size() > maxSize) {
            return false;
        }
        // Reads without counting; a count equal to maxCount still passes.
        return counts.getOrDefault(key, 0) <= maxCount;
    }

    public boolean tryAcquire(T key, int maxCount) {
        if (counts.size() > maxSize) {
            return false;
        }
        // merge increments atomically and keeps the increment even on refusal: with maxCount 3,
        // the fourth call stores 4 and returns false.
        return counts.merge(key, 1, Integer::sum) <= maxCount;
    }
}
