/*
 * Fills TimeUnitSwitchMap's lookup table once, during class initialization, giving each TimeUnit
 * ordinal a small case code so a switch over TimeUnit can index the array. The codes are written
 * into TimeUnitSwitchMap's fields, not into the private fields declared here.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitSwitchMap2 {

    static int[] switchMap;

    static {
        // Each code comes from a bit reversal or a rotation whose shift counts are taken mod 32,
        // giving 1 through 7 from NANOSECONDS to DAYS. For example, millisCode rotates 0x03000000
        // right by 24 to get 3, and hoursCode rotates 0x18000 right by 14 to get 6.
        TimeUnitSwitchMap.nanosCode = Integer.reverse(Integer.MIN_VALUE);
        TimeUnitSwitchMap.microsCode = (2 << (0b00100000 * 0b00000110) | 2 >>> (0b00100000 * 0b00000110)) & 0b11111111111111111111111111111111;
        TimeUnitSwitchMap.millisCode = 0b00000011000000000000000000000000 >>> 56 | 0b00000011000000000000000000000000 << (~56 + 1);
        TimeUnitSwitchMap.secondsCode = Integer.reverse(536870912);
        TimeUnitSwitchMap.minutesCode = Integer.reverse(-0x60000000);
        TimeUnitSwitchMap.hoursCode = 0x18000 >>> 174 | 0x18000 << -174;
        TimeUnitSwitchMap.daysCode = (917504 >>> 209 | (917504 << (~209 + 1))) & 0b11111111111111111111111111111111;
        // The array is sized by the enum at runtime, so any slot not set below stays 0.
        TimeUnitSwitchMap.timeUnitSwitchMap = new int[TimeUnit.values().length];
        // Each store is guarded on its own, so a constant missing from the runtime TimeUnit raises
        // NoSuchFieldError for that entry only and the other entries are still filled.
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.NANOSECONDS.ordinal()] = TimeUnitSwitchMap.nanosCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.MICROSECONDS.ordinal()] = TimeUnitSwitchMap.microsCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.MILLISECONDS.ordinal()] = TimeUnitSwitchMap.millisCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.SECONDS.ordinal()] = TimeUnitSwitchMap.secondsCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.MINUTES.ordinal()] = TimeUnitSwitchMap.minutesCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.HOURS.ordinal()] = TimeUnitSwitchMap.hoursCode;
        } catch (NoSuchFieldError ignored) {}
        try {
            TimeUnitSwitchMap.timeUnitSwitchMap[TimeUnit.DAYS.ordinal()] = TimeUnitSwitchMap.daysCode;
        } catch (NoSuchFieldError ignored) {}
    }

    private static int nanosCode;
    private static int microsCode;
    private static int millisCode;
    private static int secondsCode;
    private static int minutesCode;
    private static int hoursCode;
    private static int daysCode;
}
