/*
 * Maps each TimeUnit ordinal to a case number. The numbers run from NANOSECONDS at 1 up to DAYS at
 * 7, so larger units get larger numbers.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

// Lookup table for switch statements over TimeUnit
class TimeUnitSwitchMap {
  /**
   * Sized by TimeUnit.values(), so every unit has a slot; any unit not set below stays 0.
   */
  static int[] unitOrdinals = new int[TimeUnit.values().length];

  static {
    try {
      unitOrdinals[TimeUnit.DAYS.ordinal()] = 7;
    } catch (NoSuchFieldError error) { }

    try {
      // Example: unitOrdinals[TimeUnit.HOURS.ordinal()] reads 6. A missing constant skips only its
      // own entry, as with the others.
      unitOrdinals[TimeUnit.HOURS.ordinal()] = 6;
    } catch (NoSuchFieldError error) { }

    try {
      unitOrdinals[TimeUnit.MINUTES.ordinal()] = 5;
    } catch (NoSuchFieldError error) { }

    try {
      unitOrdinals[TimeUnit.SECONDS.ordinal()] = 4;
    } catch (NoSuchFieldError error) { }

    try {
      unitOrdinals[TimeUnit.MILLISECONDS.ordinal()] = 3;
    } catch (NoSuchFieldError error) { }

    try {
      unitOrdinals[TimeUnit.MICROSECONDS.ordinal()] = 2;
    } catch (NoSuchFieldError error) { }

    try {
      unitOrdinals[TimeUnit.NANOSECONDS.ordinal()] = 1;
    } catch (NoSuchFieldError error) { }
  }
}
