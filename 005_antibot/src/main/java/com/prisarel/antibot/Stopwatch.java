/*
 * Measures time from a System.nanoTime start and converts the difference to other units by
 * dividing by per-unit constants. The format methods pass the converted value to
 * MessageFormatter.formatDecimals, and formatSeconds uses the class-wide decimals default.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

@SuppressWarnings("unused")
public class Stopwatch {

    /**
     * Each per-unit divisor is built at class load by reading a bit-reversed long as a double.
     */
    private static double nanosPerMicro = Double.longBitsToDouble(Long.reverse(192770L));
    private static double nanosPerMilli = Double.longBitsToDouble(Long.reverse(18969730L));
    private static double nanosPerSecond = Double.longBitsToDouble(Long.reverse(2796794754L));
    private static double nanosPerMinute = Double.longBitsToDouble(Long.reverse(57731437634L));
    private static double nanosPerHour = Double.longBitsToDouble(Long.reverse(702789996866L));
    private static double nanosPerDay = Double.longBitsToDouble(Long.reverse(4166733122370L));
    /**
     * Default digit count that formatSeconds passes to the formatter.
     */
    private static int decimals = 1 >>> 191 | 1 << ~191 + 1 & ~0;
    @Getter
    private final long startTime;

    public Stopwatch() {
        this(System.nanoTime());
    }

    public Stopwatch(long startTime) {
        this.startTime = startTime;
    }

    public static Stopwatch startAt(long startTime) {
        return new Stopwatch(startTime);
    }

    public double elapsed(TimeUnit unit) {
        return elapsedAt(unit, System.nanoTime());
    }

    public double elapsedAt(TimeUnit unit, long time) {
        // Subtracting nanoTime values stays correct across long wraparound, and a time before
        // startTime gives a negative result.
        long diff = time - startTime;
        return switch (unit) {
            case NANOSECONDS -> diff;
            case MICROSECONDS -> diff / nanosPerMicro;
            case MILLISECONDS -> diff / nanosPerMilli;
            case SECONDS -> diff / nanosPerSecond;
            case MINUTES -> diff / nanosPerMinute;
            case HOURS -> diff / nanosPerHour;
            case DAYS -> diff / nanosPerDay;
        };
    }

    public String formatElapsed(TimeUnit unit, int decimals) {
        return MessageFormatter.formatDecimals(elapsed(unit), decimals);
    }

    public String formatElapsedAt(TimeUnit unit, long time, int decimals) {
        return MessageFormatter.formatDecimals(elapsedAt(unit, time), decimals);
    }

    public String formatSeconds() {
        return formatElapsed(TimeUnit.SECONDS, decimals);
    }

    public long elapsedMillis() {
        // The cast drops the fractional milliseconds, truncating toward zero.
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }
}
