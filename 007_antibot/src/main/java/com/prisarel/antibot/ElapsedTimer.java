/*
 * Measures elapsed time from a start reading on the System.nanoTime clock and converts the
 * nanosecond difference into any TimeUnit as a double. elapsed and format read the clock at call
 * time, while elapsedIn and formatElapsed take an end reading from the caller. Every path goes
 * through convert, and the two formatting methods pass its result to NumberFormatter.formatFixed.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class ElapsedTimer {

    /**
     * convert divides a nanosecond difference by these divisors to reach each coarser unit.
     */
    private static double secondsDivisor = Double.longBitsToDouble(Long.reverse(2796794754L));
    private static double millisDivisor = Double.longBitsToDouble(Long.reverse(18969730L));
    private static double microsDivisor = Double.longBitsToDouble(Long.reverse(192770L));
    private static double minutesDivisor = Double.longBitsToDouble(Long.reverse(57731437634L));
    private static double hoursDivisor = Double.longBitsToDouble(Long.reverse(702789996866L));
    private static double daysDivisor = Double.longBitsToDouble(Long.reverse(4166733122370L));
    private static int decimalPlaces = Integer.reverse(1073741824);
    @Getter private final long startNanos;

    public ElapsedTimer() {
        this(System.nanoTime());
    }

    public ElapsedTimer(long startNanos) {
        this.startNanos = startNanos;
    }

    /**
     * The cast drops any fractional milliseconds.
     */
    public long toMillis() {
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    public String toSecondsString() {
        return format(TimeUnit.SECONDS, decimalPlaces);
    }

    public static ElapsedTimer fromNanos(long startNanos) {
        return new ElapsedTimer(startNanos);
    }

    /**
     * endNanos must come from the same System.nanoTime clock, because only differences between its
     * readings are meaningful.
     */
    public String formatElapsed(TimeUnit timeUnit, long endNanos, int decimalPlaces) {
        long diff = endNanos - startNanos;
        double value = convert(diff, timeUnit);
        return NumberFormatter.formatFixed(value, decimalPlaces);
    }

    public String format(TimeUnit timeUnit, int decimalPlaces) {
        double value = elapsed(timeUnit);
        return NumberFormatter.formatFixed(value, decimalPlaces);
    }

    public double elapsed(TimeUnit timeUnit) {
        long nowNanos = System.nanoTime();
        long diff = nowNanos - startNanos;
        return convert(diff, timeUnit);
    }

    public double elapsedIn(TimeUnit timeUnit, long endNanos) {
        long diff = endNanos - startNanos;
        return convert(diff, timeUnit);
    }

    /**
     * NANOSECONDS returns the raw difference widened to double, while every other unit divides, so
     * results keep their fractional part.
     */
    private double convert(long diff, TimeUnit timeUnit) {
        return switch (timeUnit) {
            case NANOSECONDS -> diff;
            case MICROSECONDS -> diff / microsDivisor;
            case MILLISECONDS -> diff / millisDivisor;
            case SECONDS -> diff / secondsDivisor;
            case MINUTES -> diff / minutesDivisor;
            case HOURS -> diff / hoursDivisor;
            case DAYS -> diff / daysDivisor;
        };
    }
}
