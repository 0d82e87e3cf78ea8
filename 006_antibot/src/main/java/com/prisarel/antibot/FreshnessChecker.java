package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FreshnessChecker {

    private static int hitFlag = 32 >>> 165 | 32 << -165;
    private static int missFlag = Integer.reverse(0);

    private final Cache<String, Long> cache;

    public boolean isFirstSeen(String username) {
        return check(username, cache);
    }

    // True when the key had no entry yet and was stored with the current time.
    public static boolean check(String username, Cache<String, Long> cache) {
        long millis = System.currentTimeMillis();
        long now = cache.get(username, ignored -> millis);
        return now == millis ? (hitFlag & 1) != 0 : (missFlag & 1) != 0;
    }
}
