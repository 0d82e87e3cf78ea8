/*
 * Answers whether a string key is being seen for the first time, using a cache from keys to the
 * millisecond they were first stored. checkRecent stores the current time for an absent key and
 * compares the stored value with that time.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor that takes only the cache, because static fields are left out.
 */
@AllArgsConstructor
public class RecentLookupCache {
    private static int defaultTtl;
    private static int hitFlag;
    private final Cache<String, Long> cache;

    public boolean isRecent(String key) {
        return RecentLookupCache.checkRecent(key, this.cache);
    }

    // True when the key was absent and has just been stored with the current time.
    public static boolean checkRecent(String key, Cache<String, Long> cache) {
        // The loader and the comparison share the same now. A key stored in an earlier millisecond
        // yields the defaultTtl flag, but a key stored earlier within the same millisecond still
        // compares equal.
        long now = System.currentTimeMillis();
        return cache.get(key, ignored -> now).longValue() == now ? (RecentLookupCache.hitFlag & 1) != 0 : (RecentLookupCache.defaultTtl & 1) != 0;
    }

    static {
        defaultTtl = ~(~(0 | 0));
        hitFlag = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
    }
}
