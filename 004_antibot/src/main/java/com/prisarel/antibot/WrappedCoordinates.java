/*
 * Holds a point whose x and y are folded into a non-negative range by wrapAngle, each with its own
 * static scale, while z is stored as given.
 */
package com.prisarel.antibot;

public class WrappedCoordinates {
    private static int xScale = Integer.reverse(1073741824);
    private static double modulus = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private final double wrappedX;
    private final double z;
    private final double wrappedY;
    private static int yScale = Integer.reverse(536870912);

    public double getWrappedX() {
        return wrappedX;
    }

    // Remainder of |angle| modulo (xzScale * modulus)
    protected double wrapAngle(double angle, int xzScale) {
        // The int scale widens to double before multiplying, so no int overflow occurs. For
        // example, angle -250 with an offset of 100 gives 250 - 2*100 = 50. The sign is lost, so
        // -250 and 250 give the same result.
        double offset = xzScale * modulus;
        double posAngle = Math.abs(angle);
        return posAngle - Math.floor(posAngle / offset) * offset;
    }

    /**
     * Wrapping happens once here, and the getters return the stored results.
     */
    public WrappedCoordinates(double x, double y, double z) {
        this.wrappedX = wrapAngle(x, xScale);
        this.wrappedY = wrapAngle(y, yScale);
        this.z = z;
    }

    public double getZ() {
        return z;
    }

    public double getWrappedY() {
        return wrappedY;
    }
}
