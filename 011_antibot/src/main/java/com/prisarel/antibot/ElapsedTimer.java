/*
 * Measures time elapsed since a System.nanoTime reading taken at construction or passed in,
 * converts it to any TimeUnit as a fractional double, and formats it through
 * TextFormatter.formatWithPrecision. The methods taking currentNanos let callers reuse one reading
 * for several conversions, while the others read System.nanoTime themselves. Lombok generates a
 * getter for startNanos.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

@Getter
public class ElapsedTimer {

    private final long startNanos;

    public ElapsedTimer() {
        this(System.nanoTime());
    }

    public ElapsedTimer(long startNanos) {
        this.startNanos = startNanos;
    }

    public String formatElapsed(TimeUnit timeUnit, long currentNanos, int precision) {
        double elapsed = elapsedAt(timeUnit, currentNanos);
        return TextFormatter.formatWithPrecision(elapsed, precision);
    }

    public double elapsed(TimeUnit timeUnit) {
        return elapsedAt(timeUnit, System.nanoTime());
    }

    public double elapsedAt(TimeUnit timeUnit, long currentNanos) {
        // Only differences between nanoTime readings are meaningful; for example, 2,500,000 ns
        // elapsed in MILLISECONDS gives 2500000 / 1e6 = 2.5.
        long elapsedNanos = currentNanos - startNanos;
        switch (timeUnit) {
            case NANOSECONDS:
                return elapsedNanos;
            case MICROSECONDS:
                return elapsedNanos / nanosPerMicro;
            case MILLISECONDS:
                return elapsedNanos / nanosPerMilli;
            case SECONDS:
                return elapsedNanos / nanosPerSecond;
            case MINUTES:
                return elapsedNanos / nanosPerMinute;
            case HOURS:
                return elapsedNanos / nanosPerHour;
            case DAYS:
                return elapsedNanos / nanosPerDay;
            default:
                return elapsedNanos;
        }
    }

    public long elapsedMillis() {
        // The cast truncates toward zero, so 2.9 ms becomes 2.
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    public String formatElapsed(TimeUnit timeUnit, int precision) {
        double elapsed = elapsed(timeUnit);
        return TextFormatter.formatWithPrecision(elapsed, precision);
    }

    public String formatSeconds() {
        // Uses the class-wide precision of 2 digits with seconds as the unit.
        return formatElapsed(TimeUnit.SECONDS, precision);
    }

    public static ElapsedTimer fromNanos(long startNanos) {
        return new ElapsedTimer(startNanos);
    }

    /**
     * The divisors are doubles, so the long nanosecond count is promoted and each division keeps
     * its fraction instead of truncating.
     */
    private static final double nanosPerMicro = 1e3;
    private static final double nanosPerMilli = 1e6;
    private static final double nanosPerSecond = 1e9;
    private static final double nanosPerMinute = 60 * nanosPerSecond;
    private static final double nanosPerHour = 60 * nanosPerMinute;
    private static final double nanosPerDay = 24 * nanosPerHour;
    private static final int precision = 2;

}
