/*
 * Holds a position whose x and z are folded into fixed ranges on construction, while y is kept as
 * given.
 */
package com.prisarel.antibot;

public class WrappedPosition {

    private final double x;
    private final double y;
    private final double z;
    private static double period = (Double.longBitsToDouble(Long.reverse(1780085320252166146L)));
    private static int zShift = (Integer.reverse(0x20000000));
    private static int xShift = (Integer.reverse(0x40000000));

    // Wraps the absolute value into the range [0, factor * period)
    protected double modulo(double value, int factor) {
        double range = factor * period;
        double abs = Math.abs(value);
        // For a range of 10 and value -23: abs is 23, floor(2.3) is 2, giving 3; the sign of the
        // input is lost.
        return abs - Math.floor(abs / range) * range;
    }

    public double getY() {
        return this.y;
    }

    /**
     * Arguments come in x, z, y order; x and z use different range factors.
     */
    public WrappedPosition(double x, double z, double y) {
        this.x = this.modulo(x, xShift >> 0);
        this.z = this.modulo(z, zShift >> 0);

        this.y = y;
    }

    public double getZ() {
        return this.z;
    }

    public double getX() {
        return this.x;
    }
}
