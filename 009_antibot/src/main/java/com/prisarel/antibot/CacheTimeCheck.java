package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CacheTimeCheck {

    private final Cache<String, Long> cache;

    public boolean isRecent(String key) {
        return checkRecent(key, cache);
    }

    // True only when the key was absent and got the current time stored just now
    public static boolean checkRecent(String key, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        // The comparison is on the unboxed value, so two calls within the same millisecond both
        // return true.
        return cache.get(key, unused -> now) == now;
    }
}
