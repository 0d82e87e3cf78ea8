/*
 * Tells whether an origin string is seen for the first time by keeping its first join timestamp in
 * a Caffeine cache, so entries expire according to however that cache was configured.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RecentJoinCache {

    private static int allowedFlag = 1;
    private static int deniedFlag = 0;

    private final Cache<String, Long> cache;

    public boolean checkAndRecord(String originAddrStr) {
        return isFirstSeen(originAddrStr, cache);
    }

    public static boolean isFirstSeen(String originAddrStr, Cache<String, Long> recentCache) {
        long now = System.currentTimeMillis();
        // Cache.get with a mapping function stores now only when the key is absent. An existing
        // entry returns its older timestamp and is not changed.
        long timestamp = recentCache.get(originAddrStr, ignored -> now); // keep the first update timestamp
        // True only when this call created the entry, or when an earlier entry was stored in the
        // same millisecond.
        boolean result = timestamp == now;
        if (result) {
            // allowedFlag is 1, so this branch yields true; deniedFlag is 0, so the other branch
            // yields false.
            return (allowedFlag & 1) != 0;
        } else {
            return (deniedFlag & 1) != 0;
        }
    }
}
