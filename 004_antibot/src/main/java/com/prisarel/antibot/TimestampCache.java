/*
 * Wraps a cache of string keys to millisecond timestamps and tells whether a key was stored by
 * this call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TimestampCache {

    private final Cache<String, Long> cache;
    private static int packedIntA;
    private static int encodedTable;

    public boolean isRecent(String key) {
        return checkRecent(key, this.cache);
    }

    // True when the key was not cached yet and got the current time stored.
    public static boolean checkRecent(String key, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        // Cache.get stores now only when the key is absent and returns the stored value, so
        // equality with now means this call inserted it; the answer is then bit 0 of packedIntA,
        // otherwise bit 0 of encodedTable.
        return Objects.equals(cache.get(key, k -> now), now) ? (packedIntA & 1) != 0 : (encodedTable & 1) != 0;
    }

    static {
        packedIntA = 2097152 >>> 213 | 2097152 << -213;
        encodedTable = Integer.reverse(0);
    }
}
