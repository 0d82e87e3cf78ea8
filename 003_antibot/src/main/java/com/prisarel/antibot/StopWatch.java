/*
 * Measures time since a start point taken from System.nanoTime. elapsedSince subtracts the start
 * from a given instant and divides the nanosecond difference by a per-unit double constant, so
 * results keep their fractions. elapsed uses the current nanoTime as that instant, and the format
 * methods pass the result to TextFormatter with a chosen number of decimal places.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class StopWatch {

    @Getter
    private final long startTime;

    /**
     * Factory for a watch whose start is an explicit nanoTime reading, such as one taken earlier.
     */
    public static StopWatch startingAt(long startAt) {
        return new StopWatch(startAt);
    }

    public double elapsed(TimeUnit timeUnit) {
        return elapsedSince(timeUnit, System.nanoTime());
    }

    /**
     * since must come from the same clock as the start; an instant before the start gives a
     * negative result.
     */
    public double elapsedSince(TimeUnit timeUnit, long since) {
        long elapsedNanos = since - startTime;
        switch (timeUnit) {
            case DAYS:
                // Each divisor is a double, so the long difference is widened and the quotient
                // keeps its fractional part.
                return elapsedNanos / nanosPerDay;
            case HOURS:
                return elapsedNanos / nanosPerHour;
            case MINUTES:
                return elapsedNanos / nanosPerMinute;
            case SECONDS:
                return elapsedNanos / nanosPerSecond;
            case MILLISECONDS:
                return elapsedNanos / nanosPerMilli;
            case MICROSECONDS:
                return elapsedNanos / nanosPerMicro;
            case NANOSECONDS:
            default:
                // NANOSECONDS and any unit not listed return the raw difference, widened to
                // double.
                return elapsedNanos;
        }
    }

    public String formatElapsed(TimeUnit timeUnit, int places) {
        double elapsed = elapsed(timeUnit);
        return TextFormatter.formatWithPlaces(elapsed, places);
    }

    public String formatSeconds() {
        // Seconds with the class's fixed precision as the number of decimal places.
        return formatElapsed(TimeUnit.SECONDS, precision);
    }

    public String formatSince(TimeUnit timeUnit, long since, int places) {

        double elapsed = elapsedSince(timeUnit, since);
        return TextFormatter.formatWithPlaces(elapsed, places);
    }

    /**
     * The cast truncates toward zero, dropping any fraction of a millisecond.
     */
    public long elapsedMillis() {
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * Constants are computed once at class load from bit-reversed literals.
     */
    private final static int precision = Integer.reverse(1073741824);

    private final static double nanosPerMicro = Double.longBitsToDouble(Long.reverse(192770L));
    private final static double nanosPerMilli = Double.longBitsToDouble(Long.reverse(18969730L));
    private final static double nanosPerSecond = Double.longBitsToDouble(Long.reverse(2796794754L));
    private final static double nanosPerMinute = Double.longBitsToDouble(Long.reverse(57731437634L));
    private final static double nanosPerHour = Double.longBitsToDouble(Long.reverse(702789996866L));
    private final static double nanosPerDay = Double.longBitsToDouble(Long.reverse(4166733122370L));

    public StopWatch() {
        this(System.nanoTime());
    }

    /**
     * startAt is expected in System.nanoTime units; other clocks make every elapsed value
     * meaningless.
     */
    public StopWatch(long startAt) {
        this.startTime = startAt;
    }
}
