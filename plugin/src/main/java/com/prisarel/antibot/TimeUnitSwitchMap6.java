/*
 * Maps each TimeUnit ordinal to a switch case number, from NANOSECONDS as 1 to DAYS as 7 in unit
 * order, filled once in the static initializer.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

/**
 * جدول switch لثوابت {@link TimeUnit}.
 */
class TimeUnitSwitchMap6 {

    /**
     * أرقام الحالات في switch، من 1 (NANOSECONDS) إلى 7 (DAYS).
     */
    private static int nanosCode, millisCode, microsCode, secondsCode, minutesCode, hoursCode, daysCode;

    /**
     * يربط ترتيب كل وحدة (ordinal) برقم حالتها في switch.
     */
    static int[] lookup;

    static {
        nanosCode = Integer.reverse(0x80000000);
        // In Java & binds tighter than |, so the mask applies only to the left-shift half: 192 mod
        // 32 is 0, giving 2 | (2 & 256) = 2.
        microsCode = (0x00000002 >>> 0xC0) | (0x00000002 << ~0xC0 + 1) & ~0xFF * -1;

        millisCode = (0x03000000 >>> 0x38) | (0x03000000 << ~0x38 + 1);
        secondsCode = Integer.reverse(0x20000000);
        minutesCode = Integer.reverse(0xA0000000);
        // A shift of 174 acts as 14, so 0x18000 >>> 14 is 6, while the other half shifts by 18 and
        // overflows to 0.
        hoursCode = (0x00018000 >>> 0xAE) | (0x00018000 << ~0xAE + 1) & 65535;
        daysCode = (0x000E0000 >>> 0xD1) | (0x000E0000 << ~0xD1 + 1) & ~0xFFFFFF;

        lookup = new int[TimeUnit.values().length];
        // A constant absent at run time throws NoSuchFieldError, which is swallowed, so its slot
        // stays 0.
        try {
            lookup[TimeUnit.NANOSECONDS.ordinal()] = nanosCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.MICROSECONDS.ordinal()] = microsCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.MILLISECONDS.ordinal()] = millisCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.SECONDS.ordinal()] = secondsCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.MINUTES.ordinal()] = minutesCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.HOURS.ordinal()] = hoursCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[TimeUnit.DAYS.ordinal()] = daysCode;
        } catch (NoSuchFieldError e) {}
    }
}
