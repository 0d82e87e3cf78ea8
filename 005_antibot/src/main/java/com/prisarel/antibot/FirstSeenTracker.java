/*
 * Reports whether a key is new by storing the current millisecond time in a cache the first time
 * the key is looked up.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FirstSeenTracker {

    private final Cache<String, Long> cache;

    private static int trueBit = Integer.reverse(Integer.MIN_VALUE);
    private static int falseBit = (0 >>> 178 | 0 << ~178 + 1) & ~0;

    // True only when this call stored the key's timestamp.
    public static boolean checkFirstSeen(String key, Cache<String, Long> cache) {
        long currentTime = System.currentTimeMillis();
        // The cache runs the lambda only when the key is absent, so a repeat call gets the earlier
        // stored time instead of its own clock reading.
        long timestamp = cache.get(key, k -> currentTime);
        if (timestamp == currentTime) {
            return (trueBit & 1) != 0;
        } else {
            return (falseBit & 1) != 0;
        }
    }

    public boolean isFirstSeen(String key) {
        // Uses the cache passed to the constructor.
        return checkFirstSeen(key, cache);
    }

}
