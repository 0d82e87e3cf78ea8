/*
 * Holds an x, z and angle, where x and z are folded into a repeating range by wrap when
 * constructed and angle is stored as given.
 */
package com.prisarel.antibot;

public class WrappedPosition {
    private final double x;
    private final double z;
    private final double angle;

    private static double period = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static int xBits = Integer.reverse(1 << 30);
    private static int zBits = Integer.reverse(1 << 29);

    /**
     * Drops the sign and subtracts whole multiples of bits times period, so the result lies from
     * zero up to below that range, and -5 and 5 wrap the same.
     */
    protected double wrap(double value, int bits) {
        double range = bits * period;
        double abs = Math.abs(value);
        return abs - (Math.floor(abs / range) * range);
    }

    public WrappedPosition(double x, double z, double angle) {
        this.x = wrap(x, xBits);
        this.z = wrap(z, zBits);
        this.angle = angle;
    }

    public double getX() {
        return this.x;
    }

    public double getZ() {
        return this.z;
    }

    public double getAngle() {
        return this.angle;
    }
}
