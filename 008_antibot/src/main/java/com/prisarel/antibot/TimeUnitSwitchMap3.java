/*
 * Sets the case numbers in TimeUnitOrdinals, then builds its table that maps each TimeUnit ordinal
 * to one of those numbers, for switch statements over TimeUnit. Each entry is written in its own
 * try block.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitSwitchMap3 {
   private static int microsCode;
   static int[] switchMap;
   private static int dayCode;
   private static int nanosCode;
   private static int baseOrdinal;

   static {
      // The case numbers must be assigned before the table is filled, because each table entry
      // copies one of them.
      TimeUnitOrdinals.nanosCase = Integer.reverse(Integer.MIN_VALUE);
      TimeUnitOrdinals.microsCase = (2 >>> 192 | 2 << -192) & ~0;
      TimeUnitOrdinals.millisCase = 50331648 >>> 56 | 50331648 << ~56 + 1;
      TimeUnitOrdinals.secondsCase = Integer.reverse(536870912);
      TimeUnitOrdinals.minutesCase = Integer.reverse(-1610612736);
      TimeUnitOrdinals.hoursCase = 98304 >>> 174 | 98304 << -174;
      TimeUnitOrdinals.daysCase = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
      // The table is sized from TimeUnit.values() so every ordinal on the running JDK is in range.
      // Any ordinal whose assignment is skipped keeps the default 0.
      TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit = new int[TimeUnit.values().length];
      // Constants missing from the running JDK are skipped.
      try {
         // Each lookup sits in its own try, so one failing constant leaves the other entries
         // filled.
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.NANOSECONDS.ordinal()] = TimeUnitOrdinals.nanosCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MICROSECONDS.ordinal()] = TimeUnitOrdinals.microsCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MILLISECONDS.ordinal()] = TimeUnitOrdinals.millisCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.SECONDS.ordinal()] = TimeUnitOrdinals.secondsCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MINUTES.ordinal()] = TimeUnitOrdinals.minutesCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.HOURS.ordinal()] = TimeUnitOrdinals.hoursCase;
      } catch (NoSuchFieldError e) {}
      try {
         TimeUnitOrdinals.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.DAYS.ordinal()] = TimeUnitOrdinals.daysCase;
      } catch (NoSuchFieldError e) {}
   }
}
