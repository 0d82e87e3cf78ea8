/*
 * Holds a point whose x and y are reduced into a repeating range when the object is built. Each
 * range is its wrap constant times size, and z is kept as given.
 */
package com.prisarel.antibot;

public class WrappedPosition {

    private final double x;
    private final double y;
    private final double z;

    private static final int xWrap = Integer.reverse(1073741824);
    private static final int yWrap = (256 >>> 38 | 256 << -38) & ~0;
    private static final double size = Double.longBitsToDouble(Long.reverse(1780085320252166146L));

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public WrappedPosition(double x, double y, double z) {
        this.x = wrap(x, xWrap);
        this.y = wrap(y, yWrap);
        this.z = z;
    }

    protected double wrap(double n, int wrap) {
        // The period is wrap times size. The absolute value is taken first, so the sign is lost:
        // with a period of 10, -23 becomes 23 and then 3. Results lie in [0, period).
        double value = (double) wrap * size;
        n = Math.abs(n);
        return n - Math.floor(n / value) * value;
    }
}
