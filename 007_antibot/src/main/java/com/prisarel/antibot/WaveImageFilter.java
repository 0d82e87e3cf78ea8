/*
 * Distorts an image by moving every pixel along both axes by sine-based offsets. computeWave turns
 * a vector, read as starting phase X, total phase span Y and amplitude Z, into one rounded offset
 * per column or row. applyWave then copies each source pixel to a displaced position in the
 * target, wrapping at the image edges.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveImageFilter {

    private final WrappedVector verticalWave, horizontalWave;
    private static int columnStart, rowStart, waveStart;
    static {
        // Integer.reverse(0) is 0, so every loop starts at the first index.
        columnStart = Integer.reverse(0);
        rowStart = Integer.reverse(0);
        waveStart = Integer.reverse(0);
    }
    protected int[] computeWave(WrappedVector wave, int imageDimensionLength) {
        int[] off = new int[imageDimensionLength];
        double phase = wave.getX();
        // The span is spread over the whole length; for example, Y = 2π with length 100 gives a
        // step of about 0.0628, which makes one full sine period, with offsets from -Z to Z.
        double phaseStep = wave.getY() / imageDimensionLength;
        double amp = wave.getZ();
        for (int i = waveStart; i < imageDimensionLength; i++) {
            off[i] = (int) Math.round(amp * Math.sin(phase + i * phaseStep));
        }
        return off;
    }

    public WaveImageFilter(WrappedVector horizontalWave, WrappedVector verticalWave) {
        this.horizontalWave = horizontalWave;
        this.verticalWave = verticalWave;
    }

    public BufferedImage applyWave(BufferedImage sourceImage, BufferedImage targetImage) {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        int[] yOffset = computeWave(this.horizontalWave, width);
        int[] xOffset = computeWave(this.verticalWave, height);

        for (int x = columnStart; x < width; x++) {
            for (int y = rowStart; y < height; y++) {
                // Adding height before % keeps the row non-negative while the offset is at least
                // -height; for example, y = 0, offset -2 and height 50 give row 48.
                int oy = (y + yOffset[x] + height) % height;
                // the horizontal shift uses the already shifted row
                int ox = (x + xOffset[oy] + width) % width;
                // targetImage must be at least as large as the source; a target pixel hit twice
                // keeps the later write, and pixels never hit keep their old value.
                targetImage.setRGB(ox, oy, sourceImage.getRGB(x, y));
            }
        }
        return targetImage;
    }

    public WrappedVector createLongArray() {
        // Returns the vector that drives the per-row x offsets.
        return verticalWave;
    }

    public WrappedVector self() {
        // Returns the vector that drives the per-column y offsets.
        return horizontalWave;
    }

}
