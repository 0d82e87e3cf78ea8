/*
 * Counts calls per key in a ConcurrentHashMap and grants or refuses them against a per-key permit
 * count, also refusing once more than limit distinct keys are held; counts only grow until reset
 * clears them all.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter<T> {
    private final Map<T, Integer> counts = new ConcurrentHashMap<>();
    private final int limit;
    private static int increment = 1;
    private static int defaultCount = 0;

    public void reset() {
        this.counts.clear();
    }

    /**
     * Adds 1 to the key's count and returns true while the new count is at most permitCount, e.g.
     * permitCount 3 allows calls 1 to 3 and refuses the fourth. The size test runs first, so
     * nothing is counted once more than limit keys are held.
     */
    public boolean tryAcquire(T key, int permitCount) {
        return this.counts.size() <= this.limit && this.counts.merge(key, increment, Integer::sum) <= permitCount
                ? ((allowFlag & 1) != 0)
                : ((denyFlag & 1) != 0);
    }

    public RateLimiter(int limit) {
        this.limit = limit;
    }

    /**
     * Same test without counting; an unseen key counts as 0.
     */
    public boolean isUnderLimit(T key, int permitCount) {
        return this.counts.size() <= this.limit && this.counts.getOrDefault(key, defaultCount) <= permitCount
                ? ((allowValue & 1) != 0)
                : ((denyValue & 1) != 0);
    }

    private static int allowFlag = 1;
    private static int denyFlag = 0;
    private static int allowValue = 1;
    private static int denyValue = 0;

}
