package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

/**
 * Measures elapsed time from a start value read from System.nanoTime. The start never changes
 * after construction.
 */
public class Stopwatch {

    private static double nanosPerDay = Double.longBitsToDouble(Long.reverse(4166733122370L));
    private static double nanosPerHour = Double.longBitsToDouble(Long.reverse(702789996866L));
    private static double nanosPerMinute = Double.longBitsToDouble(Long.reverse(57731437634L));
    private static double nanosPerSecond = Double.longBitsToDouble(Long.reverse(2796794754L));
    private static double nanosPerMilli = Double.longBitsToDouble(Long.reverse(18969730L));
    private static double nanosPerMicro = Double.longBitsToDouble(Long.reverse(192770L));
    private static int decimalPlaces = Integer.reverse(1073741824);

    private final long startTime;

    public Stopwatch(long startTime) {
        this.startTime = startTime;
    }

    public double elapsed(TimeUnit targetUnit) {
        return elapsedAt(targetUnit, System.nanoTime());
    }

    /**
     * timeStamp must come from the same clock as startTime. Subtracting first keeps the difference
     * correct even if the long counter has wrapped. An earlier timestamp gives a negative result.
     */
    public double elapsedAt(TimeUnit targetUnit, long timeStamp) {
        long elapsedNs = timeStamp - startTime;
        switch (targetUnit) {
            case DAYS: return elapsedNs / nanosPerDay;
            case HOURS: return elapsedNs / nanosPerHour;
            case MINUTES: return elapsedNs / nanosPerMinute;
            case SECONDS: return elapsedNs / nanosPerSecond;
            case MILLISECONDS: return elapsedNs / nanosPerMilli;
            case MICROSECONDS: return elapsedNs / nanosPerMicro;
            case NANOSECONDS: return elapsedNs;
        }
        // Any unit not listed above falls back to raw nanoseconds.
        return elapsedNs;
    }

    public String formatSeconds() {
        return format(TimeUnit.SECONDS, decimalPlaces);
    }

    public String format(TimeUnit targetUnit, int decimalPlaces) {
        return StringFormatter.formatWithPrecision(elapsed(targetUnit), decimalPlaces);
    }

    public String formatAt(TimeUnit targetUnits, long timeStamp, int decimalPlaces) {
        double elapsed = elapsedAt(targetUnits, timeStamp);
        return StringFormatter.formatWithPrecision(elapsed, decimalPlaces);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The cast truncates toward zero, so 1.9 milliseconds becomes 1.
     */
    public long elapsedMillis() {
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    public static Stopwatch at(long startTime) {
        return new Stopwatch(startTime);
    }

    /**
     * Starts timing at the moment of construction.
     */
    public Stopwatch() {
        this(System.nanoTime());
    }
}
