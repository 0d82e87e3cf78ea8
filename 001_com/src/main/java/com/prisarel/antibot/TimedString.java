package com.prisarel.antibot;

/**
 * Immutable pairing of a string value with the long timestamp given at construction.
 */
public class TimedString {
   private final String value;
   private final long timestamp;

   public TimedString(long timestamp, String value) {
      this.timestamp = timestamp;
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   public long getTimestamp() {
      return this.timestamp;
   }
}
