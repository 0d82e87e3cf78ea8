/*
 * Keeps a 128 by 128 byte grid, one byte per pixel at index y*128+x, and draws images into it
 * after BaseValue.toMapColors turns them into ints that are narrowed to bytes. snapshot hands the
 * grid itself, together with fixed crop values, to PacketData.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

  private static int minY = 0 >>> 1 | 0 << -1;
  private static int minX = 0 >>> 125 | 0 << -125;
  /**
   * Each thread gets one buffer, and every MapCanvas made on that thread shares it. The lambda
   * reads bufferSize only on first get, after it has been set to 16384.
   */
  private static final ThreadLocal<byte[]> bufferPool =
      ThreadLocal.withInitial(() -> new byte[MapCanvas.bufferSize]);
  private final byte[] pixels = bufferPool.get();
  private static int widthLimit = 32768 >>> 40 | 32768 << -40;
  private static int readStride = 1073741824 >>> 55 | 1073741824 << -55;
  private static int cropX = 8388608 >>> 176 | 8388608 << -176;
  private static int cropHeight = 0 >>> 163 | 0 << -163;
  private static int writeStride = Integer.reverse(16777216);
  private static int cropWidth = 0 >>> 18 | 0 << -18;
  private static int bufferSize = Integer.reverse(131072);
  private static int fillValue = -1 >>> 160 | -1 << -160;
  private static int heightLimit = Integer.reverse(16777216);
  private static int cropY = Integer.reverse(16777216);

  public void drawImage(int x, int y, BufferedImage image) {
    int[] data = BaseValue.toMapColors(image);
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    // The data is read row-major, so pixel (row, col) is data[col * width + row]; parts that fall
    // outside the grid are dropped silently.
    for (int row = minX; row < width; ++row) {
      for (int col = minY; col < height; ++col) {
        setPixel(x + row, y + col, (byte) data[col * width + row]);
      }
    }
  }

  public PacketData snapshot() {
    return new PacketData(cropX, cropY, cropWidth, cropHeight, pixels);
  }

  public void setPixel(int x, int y, byte color) {
    // Both strides evaluate to 128, so (3, 2) lands at index 259; a byte that already matches is
    // left untouched.
    if (x >= 0 && y >= 0 && x < widthLimit && y < heightLimit && pixels[y * readStride + x] != color) {
      pixels[y * writeStride + x] = color;
    }
  }

  public MapCanvas() {
    // fillValue is -1 rotated, which stays -1, so the shared buffer is reset to -1.
    Arrays.fill(pixels, (byte) fillValue);
  }
}
