/*
 * Warps an image with two sine waves: the horizontal wave's offsets shift each column vertically,
 * then the vertical wave's offsets shift each resulting row horizontally, wrapping pixels round
 * the edges. computeOffsets precomputes one integer shift per column or row, and distort writes
 * into a caller-supplied target at least as large as the source.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveDistorter {

    private final WaveSettings verticalWave;
    private final WaveSettings horizontalWave;

    public BufferedImage distort(BufferedImage image, BufferedImage target) {
        int w = image.getWidth();
        int h = image.getHeight();

        int[] xShifts = this.computeOffsets(this.horizontalWave, w);
        int[] yShifts = this.computeOffsets(this.verticalWave, h);
        for (int x = xLoopStart; x < w; ++x) {
            for (int y = yLoopStart; y < h; ++y) {
                // Adding h before % keeps the row in range for negative shifts, e.g. h=10, y=1,
                // shift -3 gives (1-3+10)%10=8.
                int c = (y + xShifts[x] + h) % h;
                // The horizontal shift is looked up by the destination row c, not the source row
                // y.
                target.setRGB((x + yShifts[c] + w) % w, c, image.getRGB(x, y));
            }
        }

        return target;
    }

    public WaveSettings getVerticalWave() {
        return this.verticalWave;
    }

    public WaveSettings getHorizontalWave() {
        return this.horizontalWave;
    }

    protected int[] computeOffsets(WaveSettings settings, int max) {
        int[] offsets = new int[max];
        double orientation = settings.getX();
        // Y is spread as phase over max steps, e.g. Z=3, X=0, Y=2π, max=4 gives offsets 0, 3, 0,
        // -3.
        double fi = settings.getY() / (double)max;
        double dAmplitude = settings.getZ();
        for (int i = offsetLoopStart; i < max; ++i) {
            offsets[i] = (int)Math.round(dAmplitude * Math.sin(orientation + (double)i * fi));
        }
        return offsets;
    }

    public WaveDistorter(WaveSettings horizontal, WaveSettings vertical) {
        this.horizontalWave = horizontal;
        this.verticalWave = vertical;
    }

    private static int xLoopStart = Integer.reverse(0);
    private static int yLoopStart = Integer.reverse(0);
    private static int offsetLoopStart = 0 >>> 210 | 0 << -210;
}
