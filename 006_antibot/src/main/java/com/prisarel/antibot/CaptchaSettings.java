/*
 * Measures time elapsed since a stored System.nanoTime reading and converts it to any TimeUnit.
 * The long difference is divided by a per-unit divisor field, and the text forms pass the result
 * to NumberFormatter with a digit count. The stamp is fixed at construction, so every later call
 * measures from the same start.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class CaptchaSettings {

    /**
     * Per-unit divisors used by elapsed; nanoseconds skip division and use the raw difference.
     */
    private static double microsDivisor = Double.longBitsToDouble(Long.reverse(192770L));
    private static double millisDivisor = Double.longBitsToDouble(Long.reverse(18969730L));
    private static double secondsDivisor = Double.longBitsToDouble(Long.reverse(2796794754L));
    private static double minutesDivisor = Double.longBitsToDouble(Long.reverse(57731437634L));
    private static double hoursDivisor = Double.longBitsToDouble(Long.reverse(702789996866L));
    private static double daysDivisor = Double.longBitsToDouble(Long.reverse(4166733122370L));
    /**
     * Digit count that elapsedSecondsText passes to NumberFormatter.
     */
    private static final int precisionDigits = (4194304 >>> 181 | 4194304 << -181);

    /**
     * Start reading in nanoseconds; it is only meaningful when subtracted from another
     * System.nanoTime value.
     */
    @Getter
    private final long startNanos;

    public CaptchaSettings() {
        this(System.nanoTime());
    }

    /**
     * Takes any nanosecond reading, so a past or future stamp shifts every later result by the
     * same amount.
     */
    public CaptchaSettings(long initialNanos) {
        this.startNanos = initialNanos;
    }

    public static CaptchaSettings at(long epochNanos) {
        return new CaptchaSettings(epochNanos);
    }

    /**
     * The difference is taken first and converted afterwards, so an epochNanos earlier than
     * startNanos gives a negative result; e.g. start 1000 and epoch 4000 in NANOSECONDS give
     * 3000.0.
     */
    public double elapsed(TimeUnit unit, long epochNanos) {
        long sanitized = epochNanos - startNanos;

        switch (unit) {
            case NANOSECONDS:
                return sanitized;
            case MICROSECONDS:
                return sanitized / microsDivisor;
            case MILLISECONDS:
                return sanitized / millisDivisor;
            case SECONDS:
                return sanitized / secondsDivisor;
            case MINUTES:
                return sanitized / minutesDivisor;
            case HOURS:
                return sanitized / hoursDivisor;
            case DAYS:
                return sanitized / daysDivisor;
        }
        // The switch covers each TimeUnit constant, but a switch statement does not count as
        // exhaustive, so the compiler still requires this return.
        return sanitized;
    }

    public String elapsedText(TimeUnit unit, long epochNanos, int precision) {
        return NumberFormatter.formatWithDigits(elapsed(unit, epochNanos), precision);
    }

    /**
     * The cast truncates toward zero, dropping any fraction of a millisecond.
     */
    public long elapsedMillis() {
        return (long) elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * Measures against the current System.nanoTime, so two calls give growing values.
     */
    public double elapsed(TimeUnit unit) {
        return elapsed(unit, System.nanoTime());
    }

    public String elapsedSecondsText() {
        return elapsedText(TimeUnit.SECONDS, precisionDigits);
    }

    public String elapsedText(TimeUnit unit, int precision) {
        return NumberFormatter.formatWithDigits(elapsed(unit), precision);
    }
}
