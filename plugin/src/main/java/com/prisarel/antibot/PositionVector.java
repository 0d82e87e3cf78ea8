/*
 * Holds a coordinate triple where the first two arguments are reduced into fixed periodic ranges.
 * The ranges come from static indices multiplied by π; the third argument is stored unchanged.
 */
package com.prisarel.antibot;

public class PositionVector {

    static int xAxisIndex;
    static int zAxisIndex;
    static double wrapScale;
    final double wrappedX;
    final double wrappedZ;
    final double y;

    public double getWrappedX() {
        return this.wrappedX;
    }

    public double getWrappedZ() {
        return this.wrappedZ;
    }

    public double getY() {
        return this.y;
    }

    public PositionVector(double x, double y, double z) {
        this.wrappedX = this.wrapToPeriod(x, xAxisIndex);
        this.wrappedZ = this.wrapToPeriod(y, zAxisIndex);
        this.y = z;
    }

    // Wraps the absolute value into [0, period * wrapScale).
    protected double wrapToPeriod(double d, int period) {
        // Example: with period 2, the size is 2π ≈ 6.283; d = -7 gives 7 − 1·6.283 ≈ 0.717. A zero
        // period produces NaN.
        double periodSize = period * wrapScale;
        double first = Math.abs(d);
        return first - Math.floor(first / periodSize) * periodSize;
    }

    static {
        // These values make the ranges [0, 2π) for wrappedX and [0, 4π) for wrappedZ.
        xAxisIndex = 2;
        zAxisIndex = 4;
        wrapScale = Math.PI;
    }
}
