/*
 * Fills timeUnitOrdinals once, when the class loads, so a switch over TimeUnit can look up a case
 * code by ordinal. The seven units get codes 1 (NANOSECONDS) through 7 (DAYS) in declaration
 * order, and any unset slot stays 0.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

/** Maps each TimeUnit ordinal to its switch case number. */
class TimeUnitOrdinalMap {

  private static final int minutesCode;
  private static final int secondsCode;
  private static final int millisecondsCode;
  private static final int daysCode;
  static int[] timeUnitOrdinals;
  private static final int nanosecondsCode;
  private static final int microsecondsCode;
  private static final int hoursCode;

  static {
    // Integer.reverse moves bit 31 to bit 0, which gives 1.
    nanosecondsCode = Integer.reverse(Integer.MIN_VALUE);
    // A distance of 192 is a multiple of 32, so both shifts move by zero and give 2.
    microsecondsCode = (2 >>> 192 | 2 << -192) & ~0;
    // 56 is masked to 24, so 3·2^24 >>> 24 gives 3, while the left shift by 8 overflows to 0.
    millisecondsCode = 50331648 >>> 56 | 50331648 << ~56 + 1;
    secondsCode = Integer.reverse(536870912);
    // Bits 31 and 29 reverse to bits 0 and 2, which gives 5. Reversing 2^29 on the line above
    // gives 4.
    minutesCode = Integer.reverse(-1610612736);
    // 3·2^15 >>> 14 gives 6, and 7·2^17 >>> 17 on the next line gives 7; their left shifts
    // overflow to 0.
    hoursCode = 98304 >>> 174 | 98304 << -174;
    daysCode = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
    // Sizing by values().length keeps every ordinal in range.
    timeUnitOrdinals = new int[TimeUnit.values().length];
    // A constant missing at runtime is skipped.
    try {
      timeUnitOrdinals[TimeUnit.NANOSECONDS.ordinal()] = nanosecondsCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.MICROSECONDS.ordinal()] = microsecondsCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.MILLISECONDS.ordinal()] = millisecondsCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.SECONDS.ordinal()] = secondsCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.MINUTES.ordinal()] = minutesCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.HOURS.ordinal()] = hoursCode;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      timeUnitOrdinals[TimeUnit.DAYS.ordinal()] = daysCode;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
