package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Generated;

public class ElapsedTimer {

    private static double microDivisor;
    private static double milliDivisor;
    private static double secondDivisor;
    private static double minuteDivisor;
    private static double hourDivisor;
    private static double dayDivisor;
    private static int precision;

    public static ElapsedTimer of(long startNanos) {
        return new ElapsedTimer(startNanos);
    }

    private final long startNanos;

    public ElapsedTimer() {
        this(System.nanoTime());
    }

    public ElapsedTimer(long startNanos) {
        this.startNanos = startNanos;
    }

    public String formatSeconds() {
        return format(TimeUnit.SECONDS, precision);
    }

    public long elapsedMillis() {
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    public String format(TimeUnit unit, int decimals) {
        return DurationFormatter.formatDecimals(elapsed(unit), decimals);
    }

    public String format(TimeUnit unit, long now, int decimals) {
        return DurationFormatter.formatDecimals(elapsed(unit, now), decimals);
    }

    public double elapsed(TimeUnit unit) {
        return elapsed(unit, System.nanoTime());
    }

    public double elapsed(TimeUnit unit, long now) {
        long diff = now - startNanos;
        switch (unit) {
            case NANOSECONDS:
                return diff;
            case MICROSECONDS:
                return diff / microDivisor;
            case MILLISECONDS:
                return diff / milliDivisor;
            case SECONDS:
                return diff / secondDivisor;
            case MINUTES:
                return diff / minuteDivisor;
            case HOURS:
                return diff / hourDivisor;
            case DAYS:
                return diff / dayDivisor;
            default:
                return diff;
        }
    }

    @Generated
    public long getStartNanos() {
        return this.startNanos;
    }

    static {
        microDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        milliDivisor = Double.longBitsToDouble(Long.reverse(18969730L));
        secondDivisor = Double.longBitsToDouble(Long.reverse(2796794754L));
        minuteDivisor = Double.longBitsToDouble(Long.reverse(57731437634L));
        hourDivisor = Double.longBitsToDouble(Long.reverse(702789996866L));
        dayDivisor = Double.longBitsToDouble(Long.reverse(4166733122370L));
        precision = Integer.reverse(1073741824);
    }
}
