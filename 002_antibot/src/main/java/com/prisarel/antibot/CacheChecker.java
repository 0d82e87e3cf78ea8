/*
 * Reports whether a key is being seen for the first time, using a shared cache that keeps each
 * key's first-seen timestamp.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CacheChecker {

    private static int trueResult = (4096 >>> 204 | 4096 << -204) & ~0;
    private static int falseResult = Integer.reverse(0);
    private final Cache<String, Long> cache;

    public static boolean recordFirstSeen(String key, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        // get stores now only for an absent key, so a match means a first sighting; trueResult is
        // (4096>>>12)|(4096<<20) = 1|0 = 1, giving true, and falseResult 0 gives false.
        return cache.get(key, p -> now).longValue() == now ? (trueResult & 1) != 0 : (falseResult & 1) != 0;
    }

    public boolean isFirstSeen(String key) {
        return recordFirstSeen(key, this.cache);
    }
}
