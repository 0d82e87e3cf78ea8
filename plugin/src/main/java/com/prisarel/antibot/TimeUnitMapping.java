/*
 * Builds, once at class load, a table indexed by TimeUnit ordinal that maps each unit from
 * NANOSECONDS through DAYS to a small case number. Callers read the table with unit.ordinal() to
 * choose a branch.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitMapping {

    // switch case index for each TimeUnit ordinal
    static int[] ordinalTable = new int[TimeUnit.values().length];

    private static int cachedA, cachedB, cachedC, cachedD, cachedE, cachedF, cachedG;

    static {
        // Each value works out to one of 1 through 7. For example, 98304 is 6·2^14, and rotating
        // it right by 174 & 31 = 14 gives 6; cachedA through cachedG are 1 through 7 in order.
        cachedA = Integer.reverse(Integer.MIN_VALUE);
        cachedB = (2 >>> 192 | 2 << -192) & ~0;
        cachedC = 50331648 >>> 56 | 50331648 << ~56 + 1;
        cachedD = Integer.reverse(536870912);
        cachedE = Integer.reverse(-1610612736);
        cachedF = 98304 >>> 174 | 98304 << -174;
        cachedG = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        // Each entry has its own try, so a TimeUnit constant missing at runtime (NoSuchFieldError)
        // skips only that slot, which stays 0.
        try {
            ordinalTable[TimeUnit.NANOSECONDS.ordinal()] = cachedA;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.MICROSECONDS.ordinal()] = cachedB;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.MILLISECONDS.ordinal()] = cachedC;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.SECONDS.ordinal()] = cachedD;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.MINUTES.ordinal()] = cachedE;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.HOURS.ordinal()] = cachedF;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalTable[TimeUnit.DAYS.ordinal()] = cachedG;
        } catch (NoSuchFieldError e) {}
    }
}
