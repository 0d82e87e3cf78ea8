/*
 * Counts attempts per key in a ConcurrentHashMap. tryAcquire adds one to a key's count and allows
 * the attempt while the count stays at or below maxAttempts. wouldAllow checks the current count
 * without changing it. reset clears every count.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts hits per key; once more than maxKeys keys are tracked every check fails.
 */
public class FrequencyLimiter<T> {

    final int maxKeys;
    final Map<T, Integer> counts = new ConcurrentHashMap<>();
    static int allowResultB;
    static int initialCount;
    static int increment;
    static int allowResultA;
    static int denyResultA;
    static int denyResultB;

    public FrequencyLimiter(int maxKeys) {
        this.maxKeys = maxKeys;
    }

    static {
        FrequencyLimiter.increment = 1;
        FrequencyLimiter.allowResultA = 1;
        FrequencyLimiter.denyResultA = 0;
        FrequencyLimiter.initialCount = 0;
        FrequencyLimiter.allowResultB = 1;
        FrequencyLimiter.denyResultB = 0;
    }

    public boolean tryAcquire(T key, int maxAttempts) {
        // The size test is strict. With maxKeys 2, a third key is still counted, and only later
        // calls see size 3 and deny. While denying, no new keys are added.
        if (this.counts.size() > this.maxKeys) {
            return (FrequencyLimiter.denyResultA & 1) != 0;
        } else {
            // merge atomically inserts 1 for a new key or adds 1 to an existing count. With
            // maxAttempts 3, the fourth call sees 4 and is denied, and denied calls keep raising
            // the count.
            int count = this.counts.merge(key, FrequencyLimiter.increment, Integer::sum);
            // The & 1 on the static results turns 1 into true and 0 into false.
            return count <= maxAttempts ? (FrequencyLimiter.allowResultA & 1) != 0
                    : (FrequencyLimiter.denyResultA & 1) != 0;
        }
    }

    public boolean wouldAllow(T key, int maxAttempts) {
        if (this.counts.size() > this.maxKeys) {
            return (FrequencyLimiter.denyResultB & 1) != 0;
        } else {
            // An unseen key reads as 0, so it passes whenever maxAttempts is 0 or more. After
            // three acquires with limit 3 this returns true, while the next tryAcquire would reach
            // 4 and be denied.
            return this.counts.getOrDefault(key, FrequencyLimiter.initialCount) <= maxAttempts
                    ? (FrequencyLimiter.allowResultB & 1) != 0
                    : (FrequencyLimiter.denyResultB & 1) != 0;
        }
    }

    /**
     * Clearing the map also ends the refusal caused by too many keys.
     */
    public void reset() {
        this.counts.clear();
    }
}
