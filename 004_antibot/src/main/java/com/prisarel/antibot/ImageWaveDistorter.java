/*
 * Warps an image with two sine waves: computeOffsets turns each WaveGenerator's phase, period and
 * amplitude into one integer shift per column or row, and distort moves each pixel by them,
 * wrapping at the edges, into the caller's out image, which must be at least the source's size.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class ImageWaveDistorter {

    private final WaveGenerator verticalWave;
    private final WaveGenerator horizontalWave;
    private static int startColumn = Integer.reverse(0);
    private static int startRow;
    private static int startIndex;

    protected int[] computeOffsets(WaveGenerator wave, int size) {
        int[] offsets = new int[size];
        double phase = wave.getPhase();
        // Spreads the period over size steps, so index i sits at phase plus i times period/size.
        double angleStep = wave.getPeriod() / size;
        double amplitude = wave.getAmplitude();
        for (int i = startIndex; i < size; i++) {
            double angle = phase + i * angleStep;
            // Amplitude 3 with sine 0.5 gives 1.5, which rounds to 2.
            offsets[i] = (int) Math.round(amplitude * Math.sin(angle));
        }

        return offsets;
    }

    public ImageWaveDistorter(WaveGenerator horizontalWave, WaveGenerator verticalWave) {
        this.horizontalWave = horizontalWave;
        this.verticalWave = verticalWave;
    }

    public WaveGenerator getVerticalWave() {
        return this.verticalWave;
    }

    public WaveGenerator getHorizontalWave() {
        return this.horizontalWave;
    }

    public BufferedImage distort(BufferedImage image, BufferedImage out) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] horizontalOffsets = computeOffsets(this.horizontalWave, width);
        int[] verticalOffsets = computeOffsets(this.verticalWave, height);

        for (int column = startColumn; column < width; column++) {
            for (int row = startRow; row < height; row++) {
                // Adding height first keeps shifts down to minus height in range: height 10, row
                // 2, shift -3 gives 9.
                int sourceRow = (row + horizontalOffsets[column] + height) % height;
                // The horizontal shift is looked up by the already shifted row.
                int destinationColumn = (column + verticalOffsets[sourceRow] + width) % width;
                out.setRGB(destinationColumn, sourceRow, image.getRGB(column, row));
            }
        }

        return out;
    }

    static {
        // Every start value is zero, so each loop covers its full range.
        startRow = (0 >>> 32 | 0 << ~31 + 1) & ~0;
        startIndex = Integer.reverse(0);
    }
}
