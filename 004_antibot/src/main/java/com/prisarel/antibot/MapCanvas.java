/*
 * Keeps a 128 by 128 grid of byte pixels, stored row by row, that images are drawn into and that
 * is handed out as a DataBlock. The shift and reverse expressions in the static block give 128 for
 * the width, the height, both strides and the snapshot size, 0 for the start and snapshot offsets,
 * and 16384 for the buffer. Storage comes from a per-thread buffer, so every canvas made on one
 * thread uses the same array, and making a new one clears what an earlier one drew.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    private static final java.lang.ThreadLocal<byte[]> bufferPool;
    private static int bufferSize;
    private static int canvasHeight;
    private static int canvasWidth;
    private static int fillValue;
    private static int minX;
    private static int minY;
    private static int readStride;
    private static int snapshotHeight;
    private static int snapshotWidth;
    private static int snapshotX;
    private static int snapshotY;
    private static int writeStride;

    static {
        // Rotating -1 leaves -1, so each new canvas starts with every byte set to -1.
        MapCanvas.fillValue = (-1 >>> 41 | -1 << -41) & ~0;
        // 124 acts as 28 and -124 as 4, so 8 >>> 28 | 8 << 4 = 128.
        MapCanvas.canvasWidth = (8 >>> 124 | 8 << ~124 + 1);
        // 1048576 is 2^20: >>> 13 gives 128, and << 19 overflows to 0, so the height is 128 too.
        MapCanvas.canvasHeight = (1048576 >>> 77 | 1048576 << -77);
        MapCanvas.readStride = Integer.reverse(16777216);
        MapCanvas.writeStride = Integer.reverse(16777216);
        MapCanvas.minX = (0 >>> 97 | 0 << ~97 + 1) & ~0;
        MapCanvas.minY = (0 >>> 165 | 0 << ~165 + 1) & ~0;
        MapCanvas.snapshotWidth = Integer.reverse(16777216);
        MapCanvas.snapshotHeight = Integer.reverse(16777216);
        MapCanvas.snapshotX = (0 >>> 134 | 0 << ~134 + 1);
        MapCanvas.snapshotY = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        // 256 << 6 = 16384 = 128 × 128, one byte per pixel.
        MapCanvas.bufferSize = (256 >>> 26 | 256 << ~26 + 1) & ~0;
        // One pixel buffer per thread, shared by every canvas made on that thread.
        bufferPool = java.lang.ThreadLocal.withInitial(() -> new byte[MapCanvas.bufferSize]);
    }

    private final byte[] pixels;

    public MapCanvas() {
        this.pixels = MapCanvas.bufferPool.get();
        Arrays.fill(this.pixels, (byte)MapCanvas.fillValue);
    }

    public void drawImage(final int x, final int y, final BufferedImage bufferedImage) {
        // Colors are read row by row at index j × width + i and cast to byte, which keeps their
        // low eight bits.
        final int[] colors = Payload.toPixels(bufferedImage);
        final int width = bufferedImage.getWidth(null);
        final int height = bufferedImage.getHeight(null);
        for (int i = MapCanvas.minX; i < width; ++i) {
            for (int j = MapCanvas.minY; j < height; ++j) {
                // setPixel drops pixels that land off the canvas, so an image drawn at (120, 0)
                // keeps only its first eight columns.
                this.setPixel(x + i, y + j, (byte)colors[j * width + i]);
            }
        }
    }

    public void setPixel(final int x, final int y, final byte b) {
        // Only 0 ≤ x, y < 128 is written, at y × 128 + x, so (3, 2) goes to index 259; both
        // strides are 128, so the read and write indexes match.
        if (x >= 0 && y >= 0 && x < MapCanvas.canvasWidth && y < MapCanvas.canvasHeight && this.pixels[y * MapCanvas.readStride + x] != b) {
            this.pixels[y * MapCanvas.writeStride + x] = b;
        }
    }

    public DataBlock snapshot() {
        // Hands over this thread's shared buffer with the fixed 128 by 128 size and zero offsets.
        return new DataBlock(MapCanvas.snapshotWidth, MapCanvas.snapshotHeight, MapCanvas.snapshotX, MapCanvas.snapshotY, this.pixels);
    }
}
