package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Stopwatch {

  private static double microDivisor = Double.longBitsToDouble(Long.reverse(192770));
  private static double milliDivisor = Double.longBitsToDouble(Long.reverse(18969730));
  private static double secondDivisor = Double.longBitsToDouble(Long.reverse(2796794754L));
  private static double minuteDivisor = Double.longBitsToDouble(Long.reverse(57731437634L));
  private static double hourDivisor = Double.longBitsToDouble(Long.reverse(702789996866L));
  private static double dayDivisor = Double.longBitsToDouble(Long.reverse(4166733122370L));
  /**
   * Integer.reverse moves bit 30 to bit 1, so formatSeconds shows 2 decimals.
   */
  private static int decimals = Integer.reverse(0x40000000);

  /**
   * This is a System.nanoTime reading; only differences between readings are meaningful, so the
   * value given to of() must come from nanoTime too.
   */
  private final long startNanos;

  public static Stopwatch of(long startNanos) {
    return new Stopwatch(startNanos);
  }

  public Stopwatch() {
    this.startNanos = System.nanoTime();
  }

  public String formatSeconds() {
    return format(TimeUnit.SECONDS, decimals);
  }

  /**
   * Passing now lets several readings share one instant.
   */
  public String format(TimeUnit unit, long now, int decimals) {
    return TextFormatter.formatFixed(elapsed(unit, now), decimals);
  }

  public String format(TimeUnit unit, int decimals) {
    return TextFormatter.formatFixed(elapsed(unit), decimals);
  }

  public long elapsedMillis() {
    // The cast truncates toward zero, dropping any fraction of a millisecond.
    return (long) elapsed(TimeUnit.MILLISECONDS);
  }

  public double elapsed(TimeUnit unit) {
    return elapsed(unit, System.nanoTime());
  }

  /**
   * Divides the raw nanosecond difference as a double. A now earlier than the start gives a
   * negative result.
   */
  public double elapsed(TimeUnit unit, long now) {
    long nanos = now - this.startNanos;
    return switch (unit) {
      case NANOSECONDS -> nanos;
      case MICROSECONDS -> nanos / microDivisor;
      case MILLISECONDS -> nanos / milliDivisor;
      case SECONDS -> nanos / secondDivisor;
      case MINUTES -> nanos / minuteDivisor;
      case HOURS -> nanos / hourDivisor;
      case DAYS -> nanos / dayDivisor;
      default -> nanos;
    };
  }
}
