package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;

import lombok.Generated;

public class RateLimiter2 {
   private static int initFlag;
   private static int returnFlag;
   private final Cache<String, Long> cache;

   // True when the key was stored by this very call
   public static boolean isRecent(String key, Cache<String, Long> cache) {
      long now = System.currentTimeMillis();
      return cache.get(key, ignored -> now).longValue() == now ? (initFlag & 1) != 0 : (returnFlag & 1) != 0;
   }

   @Generated
   public RateLimiter2(Cache<String, Long> cache) {
      this.cache = cache;
   }

   public boolean isRateLimited(String key) {
      return isRecent(key, this.cache);
   }

   static {
      initFlag = Integer.reverse(Integer.MIN_VALUE);
      returnFlag = Integer.reverse(0);
   }
}
