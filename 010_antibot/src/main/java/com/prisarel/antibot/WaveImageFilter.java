/*
 * Distorts an image with two sine waves. computeOffsets turns each WrappedPosition into a table of
 * offsets, one per index. applyWave then moves pixels vertically by the column table and
 * horizontally by the row table into a destination image.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveImageFilter {

    /**
     * All three start fields evaluate to zero, so the loops cover every index.
     */
    private static int startIndex = ((0 >>> 230) | ((0 << (~230 + 1)))) & ~0;
    private static int startX = ((0 >>> 94) | ((0 << (~94 + 1)))) & ~0;
    private static int startY = Integer.reverse(0);

    private final WrappedPosition waveY;
    private final WrappedPosition waveX;

    public WaveImageFilter(WrappedPosition waveX, WrappedPosition waveY) {
        this.waveX = waveX;
        this.waveY = waveY;
    }

    // Sine offsets: amplitude getZ(), start phase getWrappedX(), total phase span getWrappedY().
    protected int[] computeOffsets(WrappedPosition position, int page) {
        int[] offsets = new int[page];
        double phase = position.getWrappedX();
        double nextPhase = position.getWrappedY() / page;
        double corrector = position.getZ();
        for (int i = startIndex; i < page; i++) {
            // Example: amplitude 3, start 0 and a span of 2π over 4 entries give a step of π/2 and
            // offsets 0, 3, 0, -3.
            offsets[i] = (int) Math.round(corrector * Math.sin(phase + i * nextPhase));
        }

        return offsets;
    }

    // Copies every pixel of clean into hash, shifted vertically per column and then horizontally per row, wrapping around.
    public BufferedImage applyWave(BufferedImage clean, BufferedImage hash) {
        int page = clean.getWidth();
        int page2 = clean.getHeight();
        int[] xOffsets = computeOffsets(waveX, page);
        int[] yOffsets = computeOffsets(waveY, page2);

        for (int x = startX; x < page; x++) {
            for (int y = startY; y < page2; y++) {
                // Adding the height before % keeps the row non-negative for offsets down to minus
                // the height. Example: height 4, x 1, y 0 and xOffsets[1] of 3 give row 3.
                int origY = (y + xOffsets[x] + page2) % page2;
                // The row table is indexed by the shifted row. Continuing the example, yOffsets[3]
                // of -3 with width 4 gives column (1-3+4)%4 = 2.
                int origX = (x + yOffsets[origY] + page) % page;
                hash.setRGB(origX, origY, clean.getRGB(x, y));
            }
        }

        return hash;
    }

    public WrappedPosition getWaveX() {
        return waveX;
    }

    public WrappedPosition getWaveY() {
        return waveY;
    }

}
