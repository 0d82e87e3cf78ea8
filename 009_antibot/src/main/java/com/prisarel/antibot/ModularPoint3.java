/*
 * Holds an immutable three-component point in which x and y are folded into fixed periods, each
 * period being a static range times a shared modulus; z is stored unchanged.
 */
package com.prisarel.antibot;

public class ModularPoint3 {

    private static int yRange = Integer.reverse(536870912);
    private static int xRange = 64 >>> 165 | 64 << -165;

    private static double modulus = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private final double y;
    private final double x;
    private final double z;

    public ModularPoint3(double d, double d2, double d3) {
        // Wrapping uses the absolute value, so x and -x store the same result.
        d = wrap(d, xRange);
        d2 = wrap(d2, yRange);
        this.x = d;
        this.y = d2;
        this.z = d3;
    }

    public double getX() {
        return this.x;
    }

    // Folds |d| into the range [0, n * modulus).
    protected double wrap(double d, int n) {
        // The period is modulus times n; with a period of 10, d = -23 gives 23, floor(2.3) = 2,
        // and 23 - 20 = 3.
        double d2 = modulus * (double) n;
        double d3 = Math.abs(d);
        return d3 - Math.floor(d3 / d2) * d2;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }
}
