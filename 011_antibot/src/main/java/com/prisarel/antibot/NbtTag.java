/*
 * Applies a wave distortion to an image. computeOffsets turns each ModularPosition into a table of
 * rounded sine shifts, with one entry per column or per row. distort then moves each pixel's y by
 * the horizontal table and its x by the vertical table, wrapping both around the image edges, and
 * writes the result into dest.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class NbtTag {

    private final ModularPosition horizontalWave;
    private final ModularPosition verticalWave;

    public NbtTag(ModularPosition horizontalWave, ModularPosition verticalWave) {

        this.horizontalWave = horizontalWave;
        this.verticalWave   = verticalWave;
    }

    /**
     * Entry i is round(depth * sin(start + i * step)), where step is the wrapped Z divided by the
     * dimension. For example, with depth 3, start 0 and a step of pi/2, the entries run 0, 3, 0,
     * -3.
     */
    protected int[] computeOffsets(ModularPosition wave, int dimension) {
        int[] offsets = new int[dimension];
        double radians = wave.getWrappedX();
        double phase   = wave.getWrappedZ() / dimension;
        double depth   = wave.getRawY();

        int index = origin;
        while (index < dimension) {
            offsets[index] = (int) Math.round(depth * Math.sin(radians + index * phase));
            index++;
        }
        return offsets;
    }

    private static int origin;
    static {
        origin = Integer.reverse(0);
    }

    public ModularPosition getHorizontal() {
        return horizontalWave;
    }

    public ModularPosition getVertical() {
        return verticalWave;
    }

    public BufferedImage distort(BufferedImage bufferedImage, BufferedImage dest) {
        int imgWidth = bufferedImage.getWidth();
        int imgHeight = bufferedImage.getHeight();

        int[] offsX = computeOffsets(horizontalWave, imgWidth);
        int[] offsY = computeOffsets(verticalWave, imgHeight);

        int row = startX;
        while (row < imgWidth) {

            int col = startY;
            while (col < imgHeight) {
                // Adding the height before the modulo keeps the index non-negative as long as the
                // offset is not below minus the height.
                int derivedY = (col + offsX[row] + imgHeight) % imgHeight;
                int displacedX = (row + offsY[derivedY] + imgWidth) % imgWidth;

                dest.setRGB(displacedX, derivedY, bufferedImage.getRGB(row, col));
                ++col;
            }
            ++row;
        }
        return dest;
    }


    private static int startY = 0;
    private static int startX = 0;
}
