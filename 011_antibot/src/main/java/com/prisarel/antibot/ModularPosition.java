/*
 * Holds a position whose X and Z are folded, by absolute value, into fixed periods while Y is kept
 * as given. The Z period is twice the X period. The constructor does the folding once, and the
 * getters only read the results.
 */
package com.prisarel.antibot;

public class ModularPosition {

    private static int xPeriodIndex = 2;
    private static int zPeriodIndex = 4;
    private static double periodUnit = Double.longBitsToDouble(Long.reverse(1780085320252166146L));

    private final double wrappedX;
    private final double rawY;
    private final double wrappedZ;

    // Folds the absolute value into [0, periodIndex * periodUnit).
    protected double wrapCoordinate(double value, int periodIndex) {
        double period = periodIndex * periodUnit;
        value = Math.abs(value);
        // Example with a period of 4.0: the value -9.5 becomes 9.5, loops is 2 and the remainder
        // is 1.5. Because the sign is dropped first, -1.5 and 1.5 fold to the same value.
        double loops = Math.floor(value / period);
        double remainder = value - (loops * period);
        return remainder;
    }

    public double getWrappedX() {
        return wrappedX;
    }

    public double getRawY() {
        return rawY;
    }

    public double getWrappedZ() {
        return wrappedZ;
    }

    public ModularPosition(double inputX, double inputZ, double y) {
        wrappedX = wrapCoordinate(inputX, xPeriodIndex);
        wrappedZ = wrapCoordinate(inputZ, zPeriodIndex);
        this.rawY = y;
    }
}
