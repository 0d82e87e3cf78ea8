/*
 * Measures time since a fixed System.nanoTime start and converts the nanosecond difference into
 * any TimeUnit as a double, optionally formatted by FormatUtils to a chosen number of decimals; an
 * instance never changes, so each reading computes a fresh delta.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class ElapsedTimer {

    /**
     * Nanosecond divisors per unit; for example, minutes divide by 1e9 × 60 = 6e10.
     */
    private static double nanosPerSecond = 1.0E9;
    private static double nanosPerMicro = 1000.0;
    private static double nanosPerMilli = 1000_000.0;
    private static double nanosPerMinute = nanosPerSecond * 60;
    private static double nanosPerHour = nanosPerMinute * 60;
    private static double nanosPerDay = nanosPerHour * 24;
    private static int defaultPrecision = 2;

    /**
     * Only meaningful when compared with other nanoTime readings, not with wall-clock time.
     */
    @Getter private final long startNanos;

    public ElapsedTimer() {
        this(System.nanoTime());
    }

    public ElapsedTimer(long startNanos) {
        this.startNanos = startNanos;
    }

    public double elapsed(TimeUnit timeUnit) {
        return elapsedSince(timeUnit, System.nanoTime());
    }

    public String formatElapsed(TimeUnit timeUnit, int precision) {
        return FormatUtils.formatWithDecimals(elapsed(timeUnit), precision);
    }

    public String formatElapsedSince(TimeUnit timeUnit, long nanos, int precision) {
        return FormatUtils.formatWithDecimals(elapsedSince(timeUnit, nanos), precision);
    }

    public static ElapsedTimer startingAt(long startNanos) {
        return new ElapsedTimer(startNanos);
    }

    public long elapsedMillis() {
        // The cast truncates toward zero, so 1.9 ms reads as 1.
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    public double elapsedSince(TimeUnit timeUnit, long nanos) {
        // Subtraction keeps nanoTime differences correct across wraparound, and the result is
        // negative if nanos is earlier than the start. For example, a delta of 2,500,000,000 gives
        // 2.5 in SECONDS and about 0.0417 in MINUTES.
        long delta = nanos - startNanos;
        switch (timeUnit) {
            case NANOSECONDS:
                return delta;
            case MICROSECONDS:
                return delta / nanosPerMicro;
            case MILLISECONDS:
                return delta / nanosPerMilli;
            case SECONDS:
                return delta / nanosPerSecond;
            case MINUTES:
                return delta / nanosPerMinute;
            case HOURS:
                return delta / nanosPerHour;
            case DAYS:
                return delta / nanosPerDay;
            default:
                return delta;
        }
    }

    public String formatSeconds() {
        // Seconds with the default two decimals, such as 2.5 s rendered by FormatUtils at
        // precision 2.
        return formatElapsed(TimeUnit.SECONDS, defaultPrecision);
    }

}
