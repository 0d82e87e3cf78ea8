/*
 * Warps an image with two sine waves. computeOffsets turns a wave's wrapped X (phase), wrapped Z
 * (total phase span) and Y (amplitude) into one rounded shift per column or row. distort moves
 * each source pixel vertically by its column's shift, then horizontally by the shift of the row it
 * landed on, wrapping at the edges.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class ImageDistorter {
   final PositionVector horizontalWave;
   final PositionVector verticalWave;
    static int startY = Integer.reverse(0);
    static int startX = 0 >>> 234 | 0 << ~234 + 1;
    static int startOffset = Integer.reverse(0);


    // sine-wave displacement for each of the given number of rows or columns
    protected int[] computeOffsets(PositionVector wave, int count) {
      int[] offsets = new int[count];
      double phase = wave.getWrappedX();
      // Dividing by count spreads the span evenly. With count 0 the loop never runs and an empty
      // array is returned.
      double step = wave.getWrappedZ() / count;
      double amplitude = wave.getY();

      for(int i = startOffset; i < count; ++i) {
         // For example, amplitude 3, phase 0 and step π/2 give round(3·sin(π/2)) = 3 at i=1.
         offsets[i] = (int)Math.round(amplitude * Math.sin(phase + i * step));
      }

      return offsets;
   }

   public PositionVector getVerticalWave() {
      return this.verticalWave;
   }

   public PositionVector getHorizontalWave() {
      return this.horizontalWave;
   }

   public BufferedImage distort(BufferedImage source, BufferedImage target) {
      int width = source.getWidth();
      int height = source.getHeight();
      int[] columnOffsets = this.computeOffsets(this.horizontalWave, width);
      int[] rowOffsets = this.computeOffsets(this.verticalWave, height);

      for(int x = startX; x < width; ++x) {
         for(int y = ImageDistorter.startY; y < height; ++y) {
            // Adding height before % keeps the index non-negative for shifts down to -height. For
            // example, y=0, shift -2 and height 10 give 8.
            int targetY = (y + columnOffsets[x] + height) % height;
            // The row shift is read at targetY, not y, so the horizontal move follows where the
            // pixel landed.
            int targetX = (x + rowOffsets[targetY] + width) % width;
            // Different source pixels can land on the same target pixel, in which case the later
            // write wins.
            target.setRGB(targetX, targetY, source.getRGB(x, y));
         }
      }

      return target;
   }

   public ImageDistorter(PositionVector horizontalWave, PositionVector verticalWave) {
      this.horizontalWave = horizontalWave;
      this.verticalWave = verticalWave;
   }
}
