/*
 * Builds a table from each TimeUnit constant's ordinal to a case number, from NANOSECONDS as 1 up
 * to DAYS as 7, so that a switch over TimeUnit can look up its case by ordinal. The table is
 * filled once, when the class is initialized.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
class TimeUnitSwitchMap5 {
    static final int[] switchMap;

    static {
        // Sized by TimeUnit.values() so every ordinal is a valid index, and any constant left
        // unset reads 0, which matches no case.
        switchMap = new int[TimeUnit.values().length];
        // Each entry has its own try, so a NoSuchFieldError for one constant leaves the others
        // filled.
        try {
            switchMap[TimeUnit.NANOSECONDS.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            switchMap[TimeUnit.MICROSECONDS.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // MILLISECONDS has ordinal 2, so switchMap[2] becomes 3.
            switchMap[TimeUnit.MILLISECONDS.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            switchMap[TimeUnit.SECONDS.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            switchMap[TimeUnit.MINUTES.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            switchMap[TimeUnit.HOURS.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            switchMap[TimeUnit.DAYS.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
