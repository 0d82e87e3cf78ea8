/*
 * Holds an address and a priority, with an attempt count that every new instance copies from a
 * static default set at class load.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BotProfile2 {
   final String address;
   final int priority;
   int attempts = defaultAttempts;
   private static int defaultAttempts = (-1 >>> 100 | -1 << -100) & ~0;

   public String getAddress() {
      return address;
   }

   public int getAttempts() {
      return attempts;
   }

   public int getPriority() {
      return priority;
   }
}
