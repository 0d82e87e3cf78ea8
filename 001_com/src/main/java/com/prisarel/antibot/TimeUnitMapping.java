/*
 * Builds an int table indexed by TimeUnit ordinal that gives each unit a code, from 1 for
 * NANOSECONDS up to 7 for DAYS in unit order; a slot left at zero belongs to an ordinal that was
 * never set. The static block computes the seven codes first and then fills the table.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

// Switch table over the TimeUnit constants.
class TimeUnitMapping {
    private static int nanosecondCode;
    private static int minuteCode;
    private static int millisecondCode;
    private static int hourCode;
    private static int microsecondCode;
    private static int secondCode;
    private static int dayCode;
    static final int[] $SwitchMap$java$util$concurrent$TimeUnit;

    static {
        // The codes work out to: nanoseconds 0x80000000>>>31 = 1, microseconds 4>>>1 = 2,
        // milliseconds 0x6000000>>>25 = 3, seconds 0x800>>>9 = 4, minutes 0x5000000>>>24 = 5,
        // hours the bit reverse of 0x60000000 = 6, and days 7168>>>10 = 7.
        nanosecondCode = 0x80000000 >>> 31;
        millisecondCode = 0x6000000 >>> 25;
        secondCode = 0x800 >>> 9;
        minuteCode = 0x5000000 >>> 24;
        hourCode = Integer.reverse(1610612736);
        microsecondCode = 4 >>> 1;
        dayCode = 7168 >>> 10;
        // Sized from the TimeUnit at run time, so every ordinal has a slot.
        $SwitchMap$java$util$concurrent$TimeUnit = new int[TimeUnit.values().length];
        try {
            // Each store is guarded on its own, so a constant missing at run time skips only its
            // own entry and leaves that slot at zero.
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.NANOSECONDS.ordinal()] = nanosecondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MICROSECONDS.ordinal()] = microsecondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MILLISECONDS.ordinal()] = millisecondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.SECONDS.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MINUTES.ordinal()] = minuteCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.HOURS.ordinal()] = hourCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.DAYS.ordinal()] = dayCode;
        } catch (NoSuchFieldError e) {}
    }
}
