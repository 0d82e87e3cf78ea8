/*
 * Measures time since a nanosecond start mark and returns it as a double in a chosen TimeUnit, or
 * as text through TextConstants.formatDecimal. Every elapsed and format method ends in convert,
 * which subtracts the start mark from a nanosecond reading and divides by a shared static divisor
 * chosen per unit.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

public class ElapsedTimer {
   /**
    * Set once at construction and compared against System.nanoTime readings, so it must come from
    * the same clock.
    */
   final long   startNanos;
   /**
    * Static, non-final divisors built from bit patterns when the class loads; convert picks one
    * per target unit.
    */
   static double nanosPerUnit  = Double.longBitsToDouble(Long.reverse( 192770L));
   static double microsPerUnit = Double.longBitsToDouble(Long.reverse( 18969730L));
   static double millisPerUnit = Double.longBitsToDouble(Long.reverse( 2796794754L));
   static double secondsPerUnit = Double.longBitsToDouble(Long.reverse( 57731437634L));
   static double minutesPerUnit = Double.longBitsToDouble(Long.reverse( 702789996866L));
   static double hoursPerUnit  = Double.longBitsToDouble(Long.reverse( 4166733122370L));
   /**
    * Default digit count that formatSeconds passes to the formatter.
    */
   static int    secondsDigits = Integer.reverse( 1073741824);

   public ElapsedTimer() {
      this(System.nanoTime());
   }

   public ElapsedTimer(long startNanos) {
      this.startNanos = startNanos;
   }

   public double elapsed(TimeUnit unit) {
      return this.convert(unit, System.nanoTime());
   }

   /**
    * The cast truncates toward zero, so 1.9 milliseconds reads as 1.
    */
   public long elapsedMillis() {
      return (long)this.elapsed(TimeUnit.MILLISECONDS);
   }

   public long getStartNanos() {
      return this.startNanos;
   }

   public String formatElapsed(TimeUnit unit, int precision) {
      return TextConstants.formatDecimal(this.elapsed(unit), precision);
   }

   public String formatSeconds() {
      return this.formatElapsed(TimeUnit.SECONDS, secondsDigits);
   }

   /**
    * Measures up to the given nanosecond reading instead of the current time.
    */
   public String formatElapsedFrom(TimeUnit unit, long reference, int precision) {
      return TextConstants.formatDecimal(this.convert(unit, reference), precision);
   }

   public double convert(TimeUnit targetUnit, long referenceNanos) {
      // A reference earlier than the start mark gives a negative result in every unit.
      long diff = referenceNanos - this.startNanos;
      switch (targetUnit) {
         // Nanoseconds are returned as the raw difference, with no division.
         case NANOSECONDS:
            return diff;
         case MICROSECONDS:
            return diff / nanosPerUnit;
         case MILLISECONDS:
            return diff / microsPerUnit;
         case SECONDS:
            return diff / millisPerUnit;
         case MINUTES:
            return diff / secondsPerUnit;
         case HOURS:
            return diff / minutesPerUnit;
         case DAYS:
            return diff / hoursPerUnit;
         // Any other unit falls back to raw nanoseconds.
         default:
            return diff;
      }
   }

   public static ElapsedTimer of(long nanos) {
      return new ElapsedTimer(nanos);
   }
}
