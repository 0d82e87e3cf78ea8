package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.Generated;

public class JoinTimeCache {

    private final Cache<String, Long> recentJoins;

    private static int existingEntryFlag;
    private static int newEntryFlag = Integer.reverse(Integer.MIN_VALUE);

    public boolean isRecent(String playerName) {
        return JoinTimeCache.checkAndRecord(playerName, this.recentJoins);
    }

    @Generated
    public JoinTimeCache(Cache<String, Long> cache) {
        this.recentJoins = cache;
    }

    static {
        existingEntryFlag = 0 >>> 16 | 0 << -16;
    }

    // true only when this call stored the current time for the name
    public static boolean checkAndRecord(String name, Cache<String, Long> cache) {
        long now = System.currentTimeMillis();
        long stored = cache.get(name, key -> now);
        if (stored == now) {
            return (newEntryFlag & 1) != 0;
        }
        return (existingEntryFlag & 1) != 0;
    }
}
