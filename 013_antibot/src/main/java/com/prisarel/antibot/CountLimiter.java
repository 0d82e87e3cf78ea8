/*
 * Counts calls per key in a concurrent map and reports a key as over its limit once its count
 * passes maxCount, or once the map holds more than maxSize distinct keys; reset clears every
 * count.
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
        counts.clear();
    }

    public boolean incrementAndCheck(final T object, final int maxCount) {
        // Size is checked first, so an over-full map stops counting; with maxCount 3 the fourth
        // call for one key returns false.
        return counts.size() <= maxSize && counts.merge(object, 1, Integer::sum) <= maxCount;
    }

    public boolean isWithinLimit(final T object, final int maxCount) {
        return counts.size() <= maxSize && counts.getOrDefault(object, 0) <= maxCount;
    }
}
