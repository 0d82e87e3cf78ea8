/*
 * Warps an image with two sine waves. Per-column offsets move each pixel vertically, then per-row
 * offsets, chosen by the row the pixel landed on, move it horizontally, and both wrap around the
 * edges.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveDistorter {

    private final WrappedPosition horizontalWave;
    private final WrappedPosition verticalWave;

    public WaveDistorter(WrappedPosition horizontalWave, WrappedPosition verticalWave) {
        this.horizontalWave = horizontalWave;
        this.verticalWave = verticalWave;
    }

    // One rounded sine offset per index along the given dimension.
    protected int[] computeOffsets(WrappedPosition wave, int size) {
        int[] offsets = new int[size];
        double numberOfBlocks = wave.getX();
        // The y component is spread over the whole dimension; for example, 2π over size 100 gives
        // about 0.0628 rad per index, one full period.
        double phaseField = wave.getY() / size;
        double scale = wave.getZ();

        for (int i = 0; i < size; i++) {
            double argument = numberOfBlocks + phaseField * i;
            double offset = scale * Math.sin(argument);
            // Amplitude 3 with sin 0.5 gives 1.5, which rounds to a 2-pixel shift.
            offsets[i] = (int) Math.round(offset);
        }

        return offsets;
    }

    public BufferedImage distort(BufferedImage source, BufferedImage target) {
        int width = source.getWidth();
        int height = source.getHeight();

        int[] horizontalOffsets = computeOffsets(horizontalWave, width);
        int[] verticalOffsets = computeOffsets(verticalWave, height);


        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Adding height keeps the remainder non-negative while the offset is at least
                // -height; for example, y 0, offset -2 and height 50 gives 48.
                int newY = (y + horizontalOffsets[x] + height) % height;
                int newX = (x + verticalOffsets[newY] + width) % width;

                // The target must be at least the source size and is not cleared, so target pixels
                // no source pixel maps to keep their earlier contents.
                target.setRGB(newX, newY, source.getRGB(x, y));
            }
        }

        return target;
    }

    public WrappedPosition getHorizontalWave() {
        return horizontalWave;
    }

    public WrappedPosition getVerticalWave() {
        return verticalWave;
    }
}
