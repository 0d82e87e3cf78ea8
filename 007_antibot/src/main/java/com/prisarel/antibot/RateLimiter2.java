package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

public class RateLimiter2<T> {

  private static int defaultCount = Integer.rotateRight(Integer.rotateLeft(0, 111), 111) & ~0;
  private static int allowedA = Integer.rotateRight(1024, 202);
  private static int deniedA = Integer.rotateLeft(Integer.rotateRight(0, 85), 85) & ~0;
  private static int allowedB = Integer.rotateRight(Integer.reverse(Integer.MIN_VALUE), 0);
  private static int deniedB = Integer.reverse(0b00000000000000000000000000000000);
  private static int increment = Integer.reverse(Integer.MIN_VALUE);

  private final Map<T, Integer> counts = new ConcurrentHashMap<>();
  private final int maxKeys;

  @Generated
  public RateLimiter2(int maxKeys) {
    this.maxKeys = maxKeys;
  }

  public void clear() {
    counts.clear();
  }

  public boolean tryAcquire(T key, int limit) {
    if (counts.size() > maxKeys) return (deniedA & 1) != 0;
    int newValue = counts.merge(key, increment, Integer::sum);
    return ((newValue > limit ? deniedA : allowedA) & 1) != 0;
  }

  public boolean isWithinLimit(T key, int limit) {
    if (counts.size() > maxKeys) return (deniedB & 1) != 0;
    int current = counts.getOrDefault(key, defaultCount);
    return ((current > limit ? deniedB : allowedB) & 1) != 0;
  }
}
