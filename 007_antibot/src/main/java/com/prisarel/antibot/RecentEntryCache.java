/*
 * Tells whether a string key is new to a shared timestamp cache: checkRecent passes the instance
 * cache to isRecent, which records the first-seen time for each key.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RecentEntryCache {

    private final Cache<String, Long> timestamps;
    private static int falseBits;
    private static int trueBits = 2 >>> 129 | 2 << ~129 + 1;

    public static boolean isRecent(String string, Cache<String, Long> timestamps) {
        long now = System.currentTimeMillis();
        Long entry = (Long)timestamps.get(string, k -> now);
        // trueBits evaluates to 1 and falseBits to 0, so this is true when the stored time equals
        // now, including a key stored earlier within the same millisecond.
        return entry == now ? (trueBits & 1) != 0 : (falseBits & 1) != 0;
    }

    static {
        falseBits = Integer.reverse(0);
    }

    public boolean checkRecent(String string) {
        return RecentEntryCache.isRecent(string, this.timestamps);
    }
}
