/*
 * Stores a point whose x and y are folded into periodic ranges when it is built, while z is kept
 * unchanged. Each of x and y uses the shared period multiplied by its own index, and the period is
 * computed once at class load from a bit pattern.
 */
package com.prisarel.antibot;

public class WrappedPoint {

	private static final double period;
	private static final int xPeriodIndex = Integer.reverse(1073741824);
	private static final int yPeriodIndex = Integer.reverse(536870912);
	private final double wrappedX;
	private final double wrappedY;
	private final double wrappedZ;

	public WrappedPoint(double x, double y, double z) {
		this.wrappedX = wrapCoordinate(x, xPeriodIndex);
		this.wrappedY = wrapCoordinate(y, yPeriodIndex);
		this.wrappedZ = z;
	}

	// Folds the absolute value into the range [0, periodIdx * period).
	protected double wrapCoordinate(double coordinate, int periodIdx) {
		// With a periodIdx of 0, pmax is 0 and the division gives Infinity or NaN, so the result
		// is NaN. Example with pmax 10: -23 becomes 23, floor(2.3) is 2, and 23 - 20 = 3.
		double pmax = periodIdx * period;
		// Taking the absolute value first means coordinates of opposite sign wrap to the same
		// result.
		coordinate = Math.abs(coordinate);
		return coordinate - Math.floor(coordinate / pmax) * pmax;
	}

	public double getX() {
		return wrappedX;
	}

	public double getY() {
		return wrappedY;
	}

	public double getZ() {
		return wrappedZ;
	}
	static {
		// Reverses the bits of a long literal and reinterprets them as a double.
		period = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
	}
}
