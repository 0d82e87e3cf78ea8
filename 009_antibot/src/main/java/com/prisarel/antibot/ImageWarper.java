/*
 * Shifts every pixel of an image along both axes by sine-shaped offsets, wrapping at the edges.
 * Each axis has its own WaveParameters, which computeOffsets turns into one offset per column or
 * row, and warp uses those tables to place each source pixel in the target.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class ImageWarper {

    private final WaveParameters xWave, yWave;

    public ImageWarper(WaveParameters xWave, WaveParameters yWave) {
        this.xWave = xWave;
        this.yWave = yWave;
    }

    // Sine-shaped pixel offsets for each position along one axis.
    protected int[] computeOffsets(WaveParameters wave, int length) {
        int[] offsets = new int[length];
        double rnd = wave.getX();
        // Spreads getY() radians of phase over the whole axis. For example, with length 100 and
        // getY() = 2π, the axis covers one full period, and with getZ() = 3 the offsets range from
        // -3 to 3.
        double omega = wave.getY() / (double) length;
        double intensity = wave.getZ();
        for (int i = 0; i < length; i++) {
            offsets[i] = (int)Math.round(intensity * Math.sin(rnd + i * omega));
        }
        return offsets;
    }

    // Copies source into target, shifting pixels along both axes by the wave offsets (wrapping around).
    public BufferedImage warp(BufferedImage source, BufferedImage target) {
        int xSize = source.getWidth(), ySize = source.getHeight();
        int[] xOff = computeOffsets(xWave, xSize),
                yOff = computeOffsets(yWave, ySize);
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                // Adding ySize keeps the sum non-negative only while the offset is no larger than
                // ySize. For example, with y = 0, xOff[x] = -2 and ySize = 10, newY is 8.
                int newY = (y + xOff[x] + ySize) % ySize;
                // The horizontal shift reads yOff at the shifted row newY, not at y. Target pixels
                // that no source pixel lands on keep their earlier contents.
                target.setRGB((x + yOff[newY] + xSize) % xSize, newY, source.getRGB(x, y));
            }
        }
        return target;
    }

    public WaveParameters getXWave() {
        return xWave;
    }

    public WaveParameters getYWave() {
        return yWave;
    }
}
