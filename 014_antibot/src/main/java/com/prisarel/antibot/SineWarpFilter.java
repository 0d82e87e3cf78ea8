/*
 * Warps an image along two sine waves. Each wave, fixed at construction, is sampled into an
 * integer offset table with one entry per column or per row, and distort moves every source pixel
 * to a wrapped target position built from both tables.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class SineWarpFilter {

    private final static int startX = Integer.reverse(0);
    private final static int startY = Integer.reverse(0);
    private final static int zero = 0x0 >>> 67 | 0x0 << ~67 + 1;

    // Samples a sine wave into one rounded pixel offset per index.
    protected int[] computeOffsets(WrappedPosition wave, int length) {
        int[] offsets = new int[length];
        double frequency = wave.getX();
        // The step spreads getZ radians over the length, so the angle runs from getX up to just
        // short of getX + getZ; with getZ = 2π and length 4 the step is π/2.
        double step = wave.getZ() / length;
        double magnitude = wave.getY();

        for (int i = zero; i < length; i++) {
            double sin = Math.sin(frequency + i * step);
            // Rounds to the nearest integer: a magnitude of 3 and a sine of 0.5 give 1.5, which
            // becomes 2.
            offsets[i] = (int) Math.round(magnitude * sin);
        }

        return offsets;
    }

    private final WrappedPosition horizontalWave;

    public WrappedPosition getVerticalWave() {
        return verticalWave;
    }

    private final WrappedPosition verticalWave;

    public WrappedPosition getHorizontalWave() {
        return horizontalWave;
    }

    public SineWarpFilter(WrappedPosition horizontalWave, WrappedPosition verticalWave) {
        this.horizontalWave = horizontalWave;
        this.verticalWave = verticalWave;
    }

    // Shifts each column vertically, then each row horizontally, wrapping at the edges.
    public BufferedImage distort(BufferedImage image, BufferedImage output) {
        int width = image.getWidth();
        int height = image.getHeight();

        int[] horizontalOffsets = computeOffsets(horizontalWave, width);
        int[] verticalOffsets = computeOffsets(verticalWave, height);

        for (int x = startX; x < width; x++) {
            for (int y = startY; y < height; y++) {
                // Adding height before the modulo keeps the index nonnegative for offsets down to
                // -height.
                int newY = (y + horizontalOffsets[x] + height) % height;
                // The row offset is read at the shifted row newY, so the second shift builds on
                // the first.
                int newX = (x + verticalOffsets[newY] + width) % width;
                // Output must be at least as large as the input; when target pixels collide, the
                // later write wins.
                output.setRGB(newX, newY, image.getRGB(x, y));
            }
        }

        return output;
    }
}
