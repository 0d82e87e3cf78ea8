/*
 * Builds a table indexed by TimeUnit ordinal whose entries run from 1 for NANOSECONDS to 7 for
 * DAYS; any slot without an entry reads 0.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

// Maps each TimeUnit ordinal to a switch case index
class TimeUnitMapper {

    private static int minutesCase;
    private static int secondsCase;
    private static int millisecondsCase;
    private static int daysCase;
    static int[] ordinalTable;
    private static int nanosecondsCase;
    private static int microsecondsCase;
    private static int hoursCase;

    static {
        nanosecondsCase = 1;
        microsecondsCase = 2;
        millisecondsCase = 3;
        secondsCase = 4;
        minutesCase = 5;
        hoursCase = 6;
        daysCase = 7;
        // Sized from TimeUnit.values() at run time, so the table matches the enum of the running
        // JDK.
        ordinalTable = new int[TimeUnit.values().length];
        try {
            // Each store has its own try, so a NoSuchFieldError for one constant skips only that
            // entry; e.g. SECONDS has ordinal 3, so ordinalTable[3] becomes 4.
            ordinalTable[TimeUnit.NANOSECONDS.ordinal()] = nanosecondsCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.MICROSECONDS.ordinal()] = microsecondsCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.MILLISECONDS.ordinal()] = millisecondsCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.SECONDS.ordinal()] = secondsCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.MINUTES.ordinal()] = minutesCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.HOURS.ordinal()] = hoursCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalTable[TimeUnit.DAYS.ordinal()] = daysCase;
        } catch (NoSuchFieldError ignored) {}
    }

}
