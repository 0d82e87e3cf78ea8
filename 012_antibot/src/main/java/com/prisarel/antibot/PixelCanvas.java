/*
 * Holds a 128 by 128 byte raster, indexed row-major, which drawImage and setPixel paint and
 * toPatch passes to a CanvasPatch covering the full area. The array comes from a per-thread pool,
 * and each constructor refills it with fillValue. Building a canvas therefore resets every earlier
 * canvas created on the same thread.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PixelCanvas {
   
   // One buffer per thread: every canvas created on the same thread shares it.
   private static final ThreadLocal<byte[]> bufferPool = ThreadLocal.withInitial(() -> new byte[PixelCanvas.bufferSize]);
   
   private static int maxWidth = 128;
   
   private static int maxHeight = 128;
   
   private static int readStride = 128;
   
   private static int writeStride = readStride;
   
   private static int snapshotOffsetX = 0;
   private static int snapshotOffsetY = snapshotOffsetX;
   private static int snapshotWidth = 128;
   private static int snapshotHeight = 128;
   private static int fillValue = -1;
   private static int originX = 0;
   private static int originY;

   private static int bufferSize = 128 * 128;
   private final byte[] pixels = bufferPool.get();

   public PixelCanvas() {
      // fillValue -1 casts to byte 0xFF in every cell.
      Arrays.fill(pixels, (byte) fillValue);
   }

   public void drawImage(int x, int y, BufferedImage image) {
      int[] colors = Tag.toPixels(image);
      int width = image.getWidth(null);
      int height = image.getHeight(null);

      // originX and originY are both 0 (originY has no initializer), so every image pixel is
      // visited.
      for(int j = originX; j < width; ++j) {
         for(int k = originY; k < height; ++k) {
            // The byte cast keeps only the low 8 bits, so 0x12345678 is stored as 0x78.
            int rgb = colors[k * width + j];
            setPixel(x + j, y + k, (byte)rgb);
         }
      }
   }

   public CanvasPatch toPatch() {
      return new CanvasPatch(snapshotWidth, snapshotHeight, snapshotOffsetX, snapshotOffsetY, pixels);
   }

   // Ignores coordinates outside the canvas and pixels that already hold the color.
   public void setPixel(int x, int y, byte color) {
      // (3, 2) maps to 2 * 128 + 3 = 259. An x or y of 128 or more is dropped, so images drawn
      // near the edge are clipped.
      if (x >= 0 && y >= 0 && x < maxWidth && y < maxHeight && pixels[y * readStride + x] != color) {
         pixels[y * writeStride + x] = color;
      }
   }
}
