/*
 * Moves pixels along two sine waves. One offset per column, from the horizontal wave, shifts each
 * pixel up or down. One offset per row, from the vertical wave, then shifts it sideways. Both
 * shifts wrap at the edges. Results are written into the caller's dst, which is returned and must
 * be at least as large as src.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveImageDistorter {

    private final WrappedCoordinates verticalWave;
    private final WrappedCoordinates horizontalWave;

    public WaveImageDistorter(WrappedCoordinates horizontalWave, WrappedCoordinates verticalWave) {
        this.horizontalWave = horizontalWave;
        this.verticalWave = verticalWave;
    }

    /**
     * Spreads one period over the samples: offset i = round(amplitude·sin(phase +
     * i·period/samples)). For example, amplitude 3, phase 0, period 2π and 4 samples give step π/2
     * and offsets 0, 3, 0, −3.
     */
    protected int[] computeOffsets(WrappedCoordinates wave, int samples) {
        int[] offsets = new int[samples];
        double offset = wave.getPhase();
        double step = wave.getPeriod() / samples;
        double amplitude = wave.getAmplitude();
        for (int i = 0; i < samples; i++) {
            offsets[i] = (int) Math.round(amplitude * Math.sin(offset + i * step));
        }
        return offsets;
    }

    public WrappedCoordinates getHorizontalWave() {
        return horizontalWave;
    }

    public WrappedCoordinates getVerticalWave() {
        return verticalWave;
    }

    public BufferedImage distort(BufferedImage src, BufferedImage dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] xoffsets = computeOffsets(horizontalWave, w);
        int[] yoffsets = computeOffsets(verticalWave, h);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Adding h before % keeps the row non-negative while the offset is at least −h.
                // For example, h=10, y=1 and offset −3 give (1−3+10)%10 = 8.
                int yy = (y + xoffsets[x] + h) % h;
                // The row offset is looked up at the shifted row yy, so the two shifts combine.
                // Several source pixels can land on the same target, and the last write wins.
                int xx = (x + yoffsets[yy] + w) % w;

                // transform pixel coordinates
                // by using the sinus graph
                int color = src.getRGB(x, y);
                dst.setRGB(xx, yy, color);
            }
        }

        return dst;
    }
}
