/*
 * Reports whether a key is seen for the first time, using a cache of first-seen timestamps.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class JoinCooldown {

    private final Cache<String, Long> seenTimes;
    private static int hitFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int missFlag = Integer.reverse(0);

    public static boolean isNewEntry(String key, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        long value = cache.get(key, (ignored) -> now);
        // cache.get stores now only for an absent key; hitFlag is 1 and missFlag 0, so true means
        // this call's time was the one kept.
        return value == now ? (hitFlag & 1) != 0 : (missFlag & 1) != 0;
    }

    public boolean checkKey(String key) {
        return isNewEntry(key, seenTimes);
    }
}
