/*
 * Builds, once at class load, an array indexed by TimeUnit ordinal that holds case numbers 1 to 7.
 * Any slot that is not assigned keeps the default 0.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

// Maps TimeUnit ordinals to switch case indices
class TimeUnitMap {

    private static int nanosCase = 1;
    private static int microsCase = 2;
    private static int millisCase = 3;
    private static int secondsCase = 4;
    private static int minutesCase = 5;
    private static int hoursCase = 6;
    private static int daysCase = 7;

    static int[] ordinalMap;

    static {
        // The array is sized from the run-time TimeUnit, so every ordinal it reports is in range.
        ordinalMap = new int[TimeUnit.values().length];
        try {
            // Each store sits in its own try block, so a NoSuchFieldError for one constant leaves
            // only that slot at 0 while the rest are still filled.
            ordinalMap[TimeUnit.NANOSECONDS.ordinal()] = nanosCase;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[TimeUnit.MICROSECONDS.ordinal()] = microsCase;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[TimeUnit.MILLISECONDS.ordinal()] = millisCase;
        } catch (NoSuchFieldError e) {}
        try {
            // SECONDS has ordinal 3 in the JDK enum, so ordinalMap[3] becomes 4.
            ordinalMap[TimeUnit.SECONDS.ordinal()] = secondsCase;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[TimeUnit.MINUTES.ordinal()] = minutesCase;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[TimeUnit.HOURS.ordinal()] = hoursCase;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[TimeUnit.DAYS.ordinal()] = daysCase;
        } catch (NoSuchFieldError e) {}
    }
}
