package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RecentKeyChecker {

    private static int freshFlag = Integer.reverse(Integer.MIN_VALUE), staleFlag = Integer.reverse(0);

    private final Cache<String, Long> cache;

    public boolean check(String key) {
        return RecentKeyChecker.isRecent(key, this.cache);
    }

    // True only when this call stored the key, i.e. it was not already cached.
    public static boolean isRecent(String key, Cache<String, Long> cache) {
        long currentMillis = System.currentTimeMillis();
        return cache.get(key, ignored -> currentMillis) == currentMillis ? (freshFlag & 1) != 0 : (staleFlag & 1) != 0;
    }
}
