/*
 * Fills, once at class load, an array indexed by TimeUnit ordinal with one case number per unit,
 * taken from the static int fields.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitMapping {

    /**
     * These fields must stay textually before the static block: static initializers run in source
     * order, so moving them below it would leave every table entry zero.
     */
    private static int nanosCode = (0b00000000100000000000000000000000 >>> 55 | 0b00000000100000000000000000000000 << ~55 + 1) & ~0b00000000000000000000000000000000;
    private static int microsCode = (0b00000000000000000001000000000000 >>> 11 | 0b00000000000000000001000000000000 << ~11 + 1) & ~0b00000000000000000000000000000000;
    private static int millisCode = 0b00110000000000000000000000000000 >>> 156 | 0b00110000000000000000000000000000 << ~156 + 1;
    private static int secondsCode = (0b00100000000000000000000000000000 >>> 187 | 0b00100000000000000000000000000000 << ~187 + 1) & ~0b00000000000000000000000000000000;
    private static int minutesCode = Integer.reverse(0b10100000000000000000000000000000);
    private static int hoursCode = Integer.reverse(0b01100000000000000000000000000000);
    private static int daysCode = Integer.reverse(0b11100000000000000000000000000000);

    // Switch table mapping each TimeUnit ordinal to its case number.
    static final int[] $SwitchMap$java$util$concurrent$TimeUnit;

    static {
        // Sized from TimeUnit.values() so every ordinal is a valid index; any entry left unset
        // stays zero.
        $SwitchMap$java$util$concurrent$TimeUnit = new int[TimeUnit.values().length];
        try {
            // Each assignment has its own NoSuchFieldError catch, so a constant absent from the
            // runtime TimeUnit leaves only its own entry at zero and the rest are still filled.
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.NANOSECONDS.ordinal()] = nanosCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MICROSECONDS.ordinal()] = microsCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MILLISECONDS.ordinal()] = millisCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.SECONDS.ordinal()] = secondsCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MINUTES.ordinal()] = minutesCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.HOURS.ordinal()] = hoursCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.DAYS.ordinal()] = daysCode;
        } catch (NoSuchFieldError e) {}
    }

}
