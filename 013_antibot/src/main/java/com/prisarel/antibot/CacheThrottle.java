/*
 * Reports whether a key is new by letting the cache store the current millisecond time for an
 * absent key, then comparing the stored value with that time.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

public class CacheThrottle {

    private final Cache<String, Long> timestampCache;

    public CacheThrottle(Cache<String, Long> cache) {
        this.timestampCache = cache;
    }

    public boolean isFirstSeen(String key) {
        return checkAndStamp(key, timestampCache);
    }

    // stores the current time for an absent key; true when the stored time equals the current time
    public static boolean checkAndStamp(String key, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        long value = cache.get(key, ignored -> now);
        // firstSeenFlag is 1 and repeatFlag is 0, so this is true when the mapping function just
        // stored now and false when an earlier timestamp came back; two calls within the same
        // millisecond both read true.
        return value == now ? (firstSeenFlag & 1) != 0 : (repeatFlag & 1) != 0;
    }

    private static final int firstSeenFlag;
    private static final int repeatFlag;

    static {
        // Integer.reverse moves the top bit of 0x80000000 to the bottom, giving 1; reversing 0
        // gives 0.
        int bits = 0x80000000;
        int reversed = Integer.reverse(bits);
        firstSeenFlag = reversed;
        bits = 0;
        reversed = Integer.reverse(bits);
        repeatFlag = reversed;
    }
}
