/*
 * Measures time elapsed since a fixed nanoTime reading and reports it in a chosen TimeUnit, either
 * as a double or as a string with a set number of decimals. Every path ends in elapsedIn, which
 * subtracts the start from a "now" reading and divides by a per-unit divisor; elapsed and the
 * format methods pass the current System.nanoTime as that reading.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

@Getter
public class ElapsedTimer {

  private static final double NANOS_PER_MILLI;
  private static final double NANOS_PER_SECOND;
  private static final double NANOS_PER_MINUTE;
  private static final double NANOS_PER_HOUR;
  private static final double NANOS_PER_DAY;
  private static final double NANOS_PER_MICRO;
  private static int precision;

  static {
     // Each divisor is built by bit-reversing a long and reading those bits as a double.
     NANOS_PER_MICRO = Double.longBitsToDouble(Long.reverse(192770L));
     NANOS_PER_MILLI = Double.longBitsToDouble(Long.reverse(18969730L));
     NANOS_PER_SECOND = Double.longBitsToDouble(Long.reverse(2796794754L));
     NANOS_PER_MINUTE = Double.longBitsToDouble(Long.reverse(57731437634L));
     NANOS_PER_HOUR = Double.longBitsToDouble(Long.reverse(702789996866L));
     NANOS_PER_DAY = Double.longBitsToDouble(Long.reverse(4166733122370L));
     precision = Integer.reverse(1073741824);
  }

  /**
   * Only comparable with other System.nanoTime readings, since nanoTime has no fixed origin.
   */
  private final long startNanos;

  public ElapsedTimer() {
     this(System.nanoTime());
  }

  public ElapsedTimer(long startNanos) {
     this.startNanos = startNanos;
  }

  public static ElapsedTimer startingAt(long nanos) {
     return new ElapsedTimer(nanos);
  }

  public String formatSeconds() {
     return formatElapsed(TimeUnit.SECONDS, precision);
  }

  /**
   * The cast truncates toward zero, so 1.9 ms reports as 1.
   */
  public long elapsedMillis() {
     return (long)elapsed(TimeUnit.MILLISECONDS);
  }

  public double elapsedIn(TimeUnit unit, long nowNanos) {
     // Subtraction rather than comparison keeps the result correct across nanoTime overflow; a
     // start later than now gives a negative value.
     long delta = nowNanos - this.startNanos;
     switch (unit) {
        case NANOSECONDS:    return delta;
        case MICROSECONDS:   return delta / NANOS_PER_MICRO;
        case MILLISECONDS:   return delta / NANOS_PER_MILLI;
        case SECONDS:        return delta / NANOS_PER_SECOND;
        case MINUTES:        return delta / NANOS_PER_MINUTE;
        case HOURS:          return delta / NANOS_PER_HOUR;
        case DAYS:           return delta / NANOS_PER_DAY;
        default:             return delta;
     }
  }

  public String formatElapsed(TimeUnit unit, int decimals) {
     return NumberFormatter.formatDecimals(elapsed(unit), decimals);
  }

  public String formatElapsedAt(TimeUnit unit, long nowNanos, int decimals) {
     return NumberFormatter.formatDecimals(elapsedIn(unit, nowNanos), decimals);
  }

  public double elapsed(TimeUnit unit) {
     return this.elapsedIn(unit, System.nanoTime());
  }
}
