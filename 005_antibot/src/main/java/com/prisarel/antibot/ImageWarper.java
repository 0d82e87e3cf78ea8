/*
 * Moves an image's pixels along two sine waves into a second image, wrapping at the edges. warp
 * gets a vertical shift per column from horizontal and a horizontal shift per destination row from
 * vertical, then moves each pixel by both.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

import lombok.Getter;

public class ImageWarper {

    private static int originX = Integer.reverse(0);
    private static int originIndex;
    private static int originY = 0 >>> 71 | 0 << ~71 + 1;

    @Getter
    private final AngleVector horizontal;

    @Getter
    private final AngleVector vertical;

    public ImageWarper(AngleVector horizontal, AngleVector vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public BufferedImage warp(BufferedImage img, BufferedImage dst) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] rowOffsets = computeOffsets(horizontal, width);
        int[] colOffsets = computeOffsets(vertical, height);

        for (int x = originX; x < width; x++) {
            for (int y = originY; y < height; y++) {
                // Adding height before the modulo keeps the row non-negative for offsets down to
                // -height; y=1, offset -3, height 10 gives 8.
                int colOffset = (y + rowOffsets[x] + height) % height;
                int rowOffset = (x + colOffsets[colOffset] + width) % width;
                int rgb = img.getRGB(x, y);
                dst.setRGB(rowOffset, colOffset, rgb);
            }
        }

        return dst;
    }

    protected int[] computeOffsets(AngleVector vector, int length) {
        int[] offsets = new int[length];
        double yaw = vector.getYaw();
        double coeff = vector.getPitch() / length;
        double roll = vector.getRoll();
        // Amplitude is roll, phase starts at yaw, and pitch radians span the length; roll 2, yaw
        // 0, pitch π, length 4 gives offsets[2] = 2.
        for (int i = originIndex; i < length; i++) offsets[i] = (int) Math.round(roll * Math.sin(yaw + i * coeff));
        return offsets;
    }

    static {
        originIndex = Integer.reverse(0);
    }
}
