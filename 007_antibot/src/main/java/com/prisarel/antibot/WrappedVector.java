package com.prisarel.antibot;

/**
 * Holds three values, the first two reduced to a fixed period.
 */
public class WrappedVector {

  /* The x coordinate, reduced modulo xGridSize * blocksPerCoord */
  private final double x;

  /* The y coordinate, reduced modulo yGridSize * blocksPerCoord */
  private final double y;

  /* The z coordinate, kept as given */
  private final double z;

  /*
   * Multiple of blocksPerCoord at which the x coordinate wraps.
   */
  private static int xGridSize = 2;

  /*
   * Multiple of blocksPerCoord at which the y coordinate wraps.
   */
  private static int yGridSize = 4;

  /*
   * Base period that the grid sizes are multiplied by.
   */
  private static double blocksPerCoord = Math.PI;

  public WrappedVector(double x, double y, double z) {
    // The sign is dropped before wrapping, so -1 and 1 both store 1.
    this.x = wrapCoordinate(x, xGridSize);
    this.y = wrapCoordinate(y, yGridSize);
    this.z = z;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  /*
   * Returns the absolute value of the coordinate reduced modulo gridSize * blocksPerCoord.
   */
  protected double wrapCoordinate(double coordinate, int gridSize) {
    // Period for this axis
    double totalGridSize = gridSize * blocksPerCoord;

    // Calculate the wrapped coordinate
    double wrappedCoordinate = Math.abs(coordinate);
    // The value is already non-negative, so floor counts whole periods. For example, 7 on the x
    // axis has a period of 2π ≈ 6.283, giving one period and a result of about 0.717. Infinite
    // input gives NaN.
    double numberOfGrids = Math.floor(wrappedCoordinate / totalGridSize);
    return wrappedCoordinate - (numberOfGrids * totalGridSize);
  }
}
