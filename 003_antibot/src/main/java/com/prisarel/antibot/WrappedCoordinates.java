/*
 * Stores a point whose x and y are folded into a non-negative range set by a per-axis multiple of
 * unit, while z is kept exactly as given.
 */
package com.prisarel.antibot;

public class WrappedCoordinates {
    private final double x;

    private static int xMultiplier = Integer.reverse(1073741824);

    private final double y;

    private final double z;

    private static double unit = Double.longBitsToDouble(Long.reverse(1780085320252166146L));

    private static int yMultiplier = 131072 >>> 15 | 131072 << -15;

    public double getX() {
        return this.x;
    }

    /**
     * Returns the absolute value modulo coordinateSize * unit, which lies in [0, border) for a
     * positive border; with a border of 10, both 23 and -23 give 3.
     */
    protected double wrap(double start, int coordinateSize) {
        double borderSize = coordinateSize * unit;
        start = Math.abs(start);
        return start - (Math.floor(start / borderSize) * borderSize);
    }

    public double getZ() {
        return this.z;
    }

    public double getY() {
        return this.y;
    }

    /**
     * Only x and y pass through wrap, so their sign is lost and they are bounded, while z is
     * neither.
     */
    public WrappedCoordinates(double x, double y, double z) {
        this.x = wrap(x, xMultiplier);
        this.y = wrap(y, yMultiplier);
        this.z = z;
    }
}
