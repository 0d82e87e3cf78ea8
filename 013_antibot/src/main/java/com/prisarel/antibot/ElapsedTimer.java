/*
 * Measures time since a start point, taken from System.nanoTime or given by the caller. The
 * nanosecond difference is converted to a requested TimeUnit by dividing by static per-unit
 * factors that the static block sets once. The formatting methods pass the converted value to
 * TextFormatter.formatDecimals. formatDefault formats in seconds with the static precision of 2
 * decimals.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

public class ElapsedTimer {
   // Nanoseconds per microsecond, millisecond, second, minute, hour and day.
   private static double microsPerUnit;
   private static double millisPerUnit;
   private static double secondsPerUnit;
   private static double minutesPerUnit;
   private static double hoursPerUnit;
   private static double daysPerUnit;
   private static int precision;
   private final long startNanos;

   public long getStartNanos() {
      return this.startNanos;
   }

   public String formatDefault() {
      return this.formatElapsed(TimeUnit.SECONDS, precision);
   }

   public String formatElapsedAt(TimeUnit unit, long timeNanos, int decimals) {
      return TextFormatter.formatDecimals(this.elapsedSince(unit, timeNanos), decimals);
   }

   public ElapsedTimer(long startNanos) {
      this.startNanos = startNanos;
   }

   /**
    * Subtracts startNanos from the given time and divides by the factor for the unit. NANOSECONDS,
    * and any unit not listed, return the raw difference. Example: with start 100 and timeNanos
    * 350, NANOSECONDS gives 250. A time earlier than the start gives a negative result.
    */
   public double elapsedSince(TimeUnit unit, long timeNanos) {
      long elapsed = timeNanos - this.startNanos;
      switch (unit) {
         case NANOSECONDS:
            return elapsed;
         case MICROSECONDS:
            return elapsed / microsPerUnit;
         case MILLISECONDS:
            return elapsed / millisPerUnit;
         case SECONDS:
            return elapsed / secondsPerUnit;
         case MINUTES:
            return elapsed / minutesPerUnit;
         case HOURS:
            return elapsed / hoursPerUnit;
         case DAYS:
            return elapsed / daysPerUnit;
         default:
            return elapsed;
      }
   }

   public static ElapsedTimer of(long startNanos) {
      return new ElapsedTimer(startNanos);
   }

   /**
    * The cast truncates toward zero, so a partial millisecond is dropped and a value just under
    * one millisecond reads as 0.
    */
   public long elapsedMillis() {
      return (long)this.elapsed(TimeUnit.MILLISECONDS);
   }

   /**
    * Timing starts at construction, so create the timer immediately before the work being
    * measured.
    */
   public ElapsedTimer() {
      this(System.nanoTime());
   }

   public double elapsed(TimeUnit unit) {
      return this.elapsedSince(unit, System.nanoTime());
   }

   public String formatElapsed(TimeUnit unit, int decimals) {
      return TextFormatter.formatDecimals(this.elapsed(unit), decimals);
   }

   static {
      // These factors are fixed for the life of the class and are shared by every instance, so all
      // timers convert with the same divisors.
      microsPerUnit = Double.longBitsToDouble(Long.reverse(192770L));
      millisPerUnit = Double.longBitsToDouble(Long.reverse(18969730L));
      secondsPerUnit = Double.longBitsToDouble(Long.reverse(2796794754L));
      minutesPerUnit = Double.longBitsToDouble(Long.reverse(57731437634L));
      hoursPerUnit = Double.longBitsToDouble(Long.reverse(702789996866L));
      daysPerUnit = Double.longBitsToDouble(Long.reverse(4166733122370L));
      precision = 2;
   }
}
