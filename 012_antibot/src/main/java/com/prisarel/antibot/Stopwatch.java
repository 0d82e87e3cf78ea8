/*
 * Records a start time from System.nanoTime and reports the time since then in a chosen unit. It
 * works either up to now or up to a given end timestamp. Elapsed nanoseconds are divided by the
 * unit's length in nanoseconds, held as doubles, so results keep their fractions. The formatting
 * methods pass that value and a decimal count to NumberFormatter, with two decimals of seconds as
 * the default. startAt and the long constructor let a timestamp taken earlier serve as the start.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Stopwatch {

    /**
     * Held as doubles so that the division in elapsedAt is a floating-point division and does not
     * truncate.
     */
    private static final double nanosPerMicro = (double) TimeUnit.MICROSECONDS.toNanos(1L);
    private static final double nanosPerMilli = (double) TimeUnit.MILLISECONDS.toNanos(1L);

    private static final double nanosPerSecond = (double) TimeUnit.SECONDS.toNanos(1L);
    private static final double nanosPerMinute = (double) TimeUnit.MINUTES.toNanos(1L);
    private static final double nanosPerHour = (double) TimeUnit.HOURS.toNanos(1L);
    private static final double nanosPerDay = (double) TimeUnit.DAYS.toNanos(1L);

    private static final int defaultPrecision = 2;

    @Getter
    private final long startNanos;

    /**
     * With no argument, the start is the moment of construction.
     */
    public Stopwatch() {
        this(System.nanoTime());
    }

    public String formatElapsedSeconds() {
        return this.formatElapsed(TimeUnit.SECONDS, defaultPrecision);
    }

    public String formatElapsed(TimeUnit unit, int precision) {
        return NumberFormatter.formatWithDecimals(this.elapsed(unit), precision);
    }

    public String formatElapsedAt(TimeUnit unit, long nanos, int precision) {
        return NumberFormatter.formatWithDecimals(this.elapsedAt(unit, nanos), precision);
    }

    /**
     * The cast truncates toward zero, so 1.9 ms reports as 1.
     */
    public long elapsedMillis() {
        return (long) this.elapsed(TimeUnit.MILLISECONDS);
    }

    public double elapsed(TimeUnit unit) {
        return this.elapsedAt(unit, System.nanoTime());
    }

    public double elapsedAt(TimeUnit unit, long endNanos) {
        // Both values must come from System.nanoTime on the same JVM for the difference to mean
        // anything, and an end earlier than the start gives a negative result. For example, a
        // start of 1000000 and an end of 3500000 in MILLISECONDS yields 2.5.
        long elapsed = endNanos - startNanos;
        switch (unit) {
            case MICROSECONDS: return (double) elapsed / nanosPerMicro;
            case MILLISECONDS: return (double) elapsed / nanosPerMilli;
            case SECONDS: return (double) elapsed / nanosPerSecond;
            case MINUTES: return (double) elapsed / nanosPerMinute;
            case HOURS: return (double) elapsed / nanosPerHour;
            case DAYS: return (double) elapsed / nanosPerDay;
            // NANOSECONDS, and any unit not listed, returns the raw difference widened to a
            // double.
            case NANOSECONDS:
            default: return elapsed;
        }
    }

    public static Stopwatch startAt(long startNanos) {
        return new Stopwatch(startNanos);
    }

}
