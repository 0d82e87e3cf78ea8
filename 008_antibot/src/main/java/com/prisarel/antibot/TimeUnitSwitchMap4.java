/*
 * On class initialization, stores one case code per TimeUnit constant in TimeUnitCodes. It then
 * builds TimeUnitCodes' table, which maps each TimeUnit ordinal to its code, so a switch can look
 * up a unit's case by ordinal.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitSwitchMap4 {

    private static int minutesCode;
    private static int millisCode;
    private static int daysCode;

    static int[] ordinalMap;
    private static int nanosCode;
    private static int microsCode;
    private static int hoursCode;

    // Fills the switch table that maps TimeUnit ordinals to case numbers
    static {
        // Integer.reverse(Integer.MIN_VALUE) is 1, so NANOSECONDS gets code 1; the other codes
        // come from the shift and reverse expressions below.
        TimeUnitCodes.nanos = Integer.reverse(Integer.MIN_VALUE);
        TimeUnitCodes.micros = (2 >>> 192 | 2 << -192) & ~0;
        TimeUnitCodes.millis = 50331648 >>> 56 | 50331648 << ~56 + 1;
        TimeUnitCodes.seconds = Integer.reverse(536870912);
        TimeUnitCodes.minutes = Integer.reverse(-1610612736);
        TimeUnitCodes.hours = 98304 >>> 174 | 98304 << -174;
        TimeUnitCodes.days = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        // The array is sized from TimeUnit.values().length at run time, so every ordinal present
        // has a slot even if the enum gains constants.
        TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit = new int[TimeUnit.values().length];
        try {
            // Each entry has its own try, so a constant missing at run time (NoSuchFieldError)
            // leaves only its slot at the int default 0 instead of failing class initialization.
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.NANOSECONDS.ordinal()] = TimeUnitCodes.nanos;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MICROSECONDS.ordinal()] = TimeUnitCodes.micros;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MILLISECONDS.ordinal()] = TimeUnitCodes.millis;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.SECONDS.ordinal()] = TimeUnitCodes.seconds;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MINUTES.ordinal()] = TimeUnitCodes.minutes;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.HOURS.ordinal()] = TimeUnitCodes.hours;
        } catch (NoSuchFieldError e) {}
        try {
            TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.DAYS.ordinal()] = TimeUnitCodes.days;
        } catch (NoSuchFieldError e) {}
    }
}
