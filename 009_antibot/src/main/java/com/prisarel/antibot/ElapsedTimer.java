/*
 * Measures time elapsed since a fixed System.nanoTime reading, taken at construction or supplied
 * by the caller, and reports it as a double in a chosen TimeUnit or as formatted text. Every query
 * ends in elapsedSince, which subtracts the start reading from a later reading and divides by the
 * static divisor picked for the unit. The other methods only supply the current nanoTime, truncate
 * the result, or pass it to TextFormatter with a decimal count.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class ElapsedTimer {
    // divisors are stored as bit-reversed double bit patterns
    private static double nanosPerMicro = Double.longBitsToDouble(Long.reverse(192770L));
    private static double nanosPerMilli = Double.longBitsToDouble(Long.reverse(18969730L));
    private static double nanosPerSecond = Double.longBitsToDouble(Long.reverse(2796794754L));
    private static double nanosPerMinute = Double.longBitsToDouble(Long.reverse(57731437634L));
    private static double nanosPerHour = Double.longBitsToDouble(Long.reverse(702789996866L));
    private static double nanosPerDay = Double.longBitsToDouble(Long.reverse(4166733122370L));
    @Getter
    private final long startNanos;
    private static int decimalPlacesDefault = Integer.reverse(1073741824);

    public ElapsedTimer() {
        this(System.nanoTime());
    }

    /**
     * Lets a timer share an earlier start reading, for example one taken from another timer's
     * getStartNanos.
     */
    public static ElapsedTimer startingAt(long nanos) {
        return new ElapsedTimer(nanos);
    }

    public double elapsed(TimeUnit unit) {
        return this.elapsedSince(unit, System.nanoTime());
    }

    public String formatElapsed(TimeUnit unit, int decimalPlaces) {
        return TextFormatter.formatDecimals(this.elapsed(unit), decimalPlaces);
    }

    public String formatElapsed(TimeUnit unit, long nanos, int decimalPlaces) {
        return TextFormatter.formatDecimals(this.elapsedSince(unit, nanos), decimalPlaces);
    }

    public long elapsedMillis() {
        // The cast truncates toward zero, so 1.9 ms reports 1.
        return (long)this.elapsed(TimeUnit.MILLISECONDS);
    }

    public double elapsedSince(TimeUnit unit, long nanos) {
        // Subtracting two nanoTime readings stays correct across counter overflow while the true
        // interval fits in a long; a reading before startNanos gives a negative result.
        long nanoDiff = nanos - this.startNanos;
        switch (unit) {
            case MILLISECONDS: {
                return (double)nanoDiff / nanosPerMilli;
            }
            case SECONDS: {
                return (double)nanoDiff / nanosPerSecond;
            }
            case MINUTES: {
                return (double)nanoDiff / nanosPerMinute;
            }
            case HOURS: {
                return (double)nanoDiff / nanosPerHour;
            }
            case DAYS: {
                return (double)nanoDiff / nanosPerDay;
            }
            case NANOSECONDS: {
                return nanoDiff;
            }
            case MICROSECONDS: {
                return (double)nanoDiff / nanosPerMicro;
            }
        }
        // TimeUnit has exactly seven constants and all are handled above, so this raw-nanosecond
        // fallback only satisfies the compiler.
        return nanoDiff;
    }

    public String formatSeconds() {
        // Uses the class-wide default decimal count.
        return this.formatElapsed(TimeUnit.SECONDS, decimalPlacesDefault);
    }

    public ElapsedTimer(long startNanos) {
        this.startNanos = startNanos;
    }
}
