/*
 * Moves each pixel of a source image into a target along sine-wave offsets, with one table per
 * axis built from a WrappedPoint, and wraps positions around the image edges. computeOffsets makes
 * each table, and distort applies them, writing into and returning the given target.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

import lombok.Getter;

public class WaveImageDistorter {
    @Getter
    private final WrappedPoint horizontal;
    @Getter
    private final WrappedPoint vertical;
    /**
     * Shifting zero gives zero, so all three start values are 0 and the loops begin at the first
     * element.
     */
    private static int startX = (0 >>> 33 | 0<< ~33+1) & ~0;
    private static int startY = 0>>>97 | 0 << -97;
    private static int startIndex = Integer.reverse(0);

    public WaveImageDistorter(WrappedPoint horizontal, WrappedPoint vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * Offset i is round(depth × sin(wrappedX + i × wrappedY / length)). With wrappedX 0, wrappedY
     * 4, length 2 and depth 10, the step is 2, giving 0 and round(10 sin 2) = 9. A length of 0
     * yields an empty array.
     */
    protected int[] computeOffsets(WrappedPoint subject, int length) {
        int[] offsets = new int[length];
        double phase = subject.getWrappedX();
        double step = subject.getWrappedY() / length;
        double amplitude = subject.getDepth();
        for (int i = startIndex; i < length; i++) {
            double sized = phase + i * step;
            offsets[i] = (int) Math.round(amplitude * Math.sin(sized));
        }
        return offsets;
    }

    /**
     * Target must be at least as wide and tall as source; every source pixel is written, and where
     * positions collide the last write wins.
     */
    public BufferedImage distort(BufferedImage source, BufferedImage target) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] horizontalOffsets = computeOffsets(horizontal, width);
        int[] verticalOffsets = computeOffsets(vertical, height);
        for (int x = startX; x < width; x++) {
            for (int y = startY; y < height; y++) {
                // Adding height before % keeps the row non-negative while the offset is at least
                // -height. For width 4 and height 3, pixel (1,2) with horizontal offset 2 gives sx
                // 1; vertical offset -1 at row 1 then gives sy 0, so it lands at (0,1).
                int sx = (y + horizontalOffsets[x] + height) % height;
                // The vertical table is indexed by the new row sx, not by y, so the column shift
                // depends on where the pixel has already moved.
                int sy = (x + verticalOffsets[sx] + width) % width;
                target.setRGB(sy, sx, source.getRGB(x, y));
            }
        }
        return target;
    }
}
