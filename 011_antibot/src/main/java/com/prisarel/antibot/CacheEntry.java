/*
 * Holds a name with a counter and a creation time, so callers can bump the count and measure how
 * long ago the entry was made.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class CacheEntry {
   String name;
   int count;
   long timestamp;
   /**
    * Amount added by each incrementCount call. Integer.reverse moves the sign bit (bit 31) to bit
    * 0, so step is 1.
    */
   private static int step;

   static {
      step = Integer.reverse(-2147483648);
   }

   public void incrementCount() {
      this.count += step;
   }

   public String getName() {
      return this.name;
   }

   public int getCount() {
      return this.count;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public CacheEntry(long timestamp, String name, int count) {
      super();
      this.timestamp = timestamp;
      this.name = name;
      this.count = count;
   }

   /**
    * Gives a meaningful age only if timestamp holds epoch milliseconds, because it is subtracted
    * from Instant.now().toEpochMilli().
    */
   public long elapsedMillis() {
      return Instant.now().toEpochMilli() - this.timestamp;
   }
}
