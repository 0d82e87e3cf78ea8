/*
 * Measures time from a nanosecond start mark and converts the difference into a requested TimeUnit
 * by dividing by a per-unit divisor. The start defaults to System.nanoTime(), and elapsed,
 * elapsedMillis and formatElapsed read the current nanoTime. convertElapsed and formatAt take an
 * explicit current reading instead, so one reading can be reported repeatedly. Text output goes
 * through TextFormatter2.formatFixed with a given number of decimal places.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class Stopwatch {
    private static double hoursDivisor;
    private static double daysDivisor;
    @Getter
    private final long startNanos;
    private static int defaultPrecision;
    /**
     * Divisors are built from long bit patterns at class load; the others are set in the static
     * block.
     */
    private static double microsDivisor = Double.longBitsToDouble(Long.reverse(192770L));
    private static double minutesDivisor;
    private static double secondsDivisor;
    private static double millisDivisor = Double.longBitsToDouble(Long.reverse(18969730L));

    /**
     * The difference is taken before conversion, so a reading earlier than the start gives a
     * negative result; NANOSECONDS, and any unit not listed, return the raw count.
     */
    public double convertElapsed(TimeUnit timeUnit, long currentNanos) {
        long elapsed = currentNanos - this.startNanos;
        switch (timeUnit) {
            case NANOSECONDS: {
                return elapsed;
            }
            case MICROSECONDS: {
                return (double) elapsed / microsDivisor;
            }
            case MILLISECONDS: {
                return (double) elapsed / millisDivisor;
            }
            case SECONDS: {
                return (double) elapsed / secondsDivisor;
            }
            case MINUTES: {
                return (double) elapsed / minutesDivisor;
            }
            case HOURS: {
                return (double) elapsed / hoursDivisor;
            }
            case DAYS: {
                return (double) elapsed / daysDivisor;
            }
        }
        return elapsed;
    }

    public long elapsedMillis() {
        // The cast truncates toward zero, so 1.9 ms becomes 1.
        return (long) this.elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * The start should come from System.nanoTime(), since elapsed() compares it against that
     * clock.
     */
    public Stopwatch(long startNanos) {
        this.startNanos = startNanos;
    }

    public double elapsed(TimeUnit timeUnit) {
        return this.convertElapsed(timeUnit, System.nanoTime());
    }

    public String formatAt(TimeUnit timeUnit, long currentNanos, int decimalPlaces) {
        return TextFormatter2.formatFixed(this.convertElapsed(timeUnit, currentNanos), decimalPlaces);
    }

    public String formatSeconds() {
        // Uses defaultPrecision, set in the static block, as the number of decimal places.
        return this.formatElapsed(TimeUnit.SECONDS, defaultPrecision);
    }

    public String formatElapsed(TimeUnit timeUnit, int decimalPlaces) {
        return TextFormatter2.formatFixed(this.elapsed(timeUnit), decimalPlaces);
    }

    public static Stopwatch startAt(long startNanos) {
        return new Stopwatch(startNanos);
    }

    public Stopwatch() {
        this(System.nanoTime());
    }

    static {
        secondsDivisor = Double.longBitsToDouble(Long.reverse(2796794754L));
        minutesDivisor = Double.longBitsToDouble(Long.reverse(57731437634L));
        hoursDivisor = Double.longBitsToDouble(Long.reverse(702789996866L));
        daysDivisor = Double.longBitsToDouble(Long.reverse(4166733122370L));
        defaultPrecision = (1024 >>> 105 | 1024 << -105) & ~0;
    }
}
