/*
 * Distorts an image with two sine waves: one gives each column a vertical shift and the other
 * gives each row a horizontal shift. applyWave moves every source pixel into a second buffer by
 * those shifts, wrapping around the edges, and computeWaveOffsets turns a wave's x, y and z values
 * into a rounded offset for each column or row.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveImageFilter {
   private final WrappedCoordinates verticalWave;
   private static int startIndex = 0 >>> 202 | 0 << ~202 + 1 & -1;
   private static int startX = Integer.reverse(0);
   private static int startY = Integer.reverse(0);
   private final WrappedCoordinates horizontalWave;

   /**
    * x is the starting phase, y the angle spread over the whole range and z the amplitude; with
    * amplitude 3, phase 0 and a step of π/2, four entries come out 0, 3, 0, -3. A range of 0 gives
    * an empty array, and a negative range throws NegativeArraySizeException.
    */
   protected int[] computeWaveOffsets(WrappedCoordinates wave, int range) {
      int[] offsets = new int[range];
      double phase = wave.getX();
      double step = wave.getY() / range;
      double amplitude = wave.getZ();

      for (int i = startIndex; i < range; i++) {
         offsets[i] = (int) Math.round(amplitude * Math.sin(phase + i * step));
      }

      return offsets;
   }

   public WrappedCoordinates self() {
      return this.horizontalWave;
   }

   public WrappedCoordinates getLongArray() {
      return this.verticalWave;
   }

   public BufferedImage applyWave(BufferedImage bufferedImage, BufferedImage filterBuffer) {
      int width = bufferedImage.getWidth();
      int height = bufferedImage.getHeight();
      // Column offsets need width entries and row offsets height entries, because they are indexed
      // by x and by the shifted row.
      int[] columnOffsets = this.computeWaveOffsets(this.horizontalWave, width);
      int[] rowOffsets = this.computeWaveOffsets(this.verticalWave, height);

      // Shifts each column vertically, then each row horizontally, wrapping at the edges
      for (int x = startX; x < width; x++) {
         for (int y = startY; y < height; y++) {
            // Adding height before the modulus keeps the row in range only while the offset is at
            // least minus height; the row offset is then taken at the new row, not the old one.
            int newY = (y + columnOffsets[x] + height) % height;
            int newX = (x + rowOffsets[newY] + width) % width;
            // Per column the row shift is a rotation, and per target row the column shift is one
            // too, so every target pixel is written exactly once; filterBuffer must be at least as
            // large as the source.
            filterBuffer.setRGB(newX, newY, bufferedImage.getRGB(x, y));
         }
      }

      return filterBuffer;
   }

   public WaveImageFilter(WrappedCoordinates horizontalWave, WrappedCoordinates verticalWave) {
      this.horizontalWave = horizontalWave;
      this.verticalWave = verticalWave;
   }
}
