/*
 * Holds a 128 by 128 grid of palette bytes that images can be drawn into and that can be wrapped
 * in a PackedBlock. Each instance takes its buffer from a per-thread pool, so canvases created on
 * the same thread share one array, and each constructor refills it.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    // The pixel buffer is taken from a per-thread pool.
    private final byte[] pixels = bufferPool.get();
    private static final ThreadLocal<byte[]> bufferPool;
    private static int bufferSize;
    private static int backgroundColor = -1;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int originX;
    private static int originY;
    private static int readStride;
    private static int writeStride;
    private static int snapshotX;
    private static int snapshotY;
    private static int snapshotWidth;
    private static int snapshotHeight;

    static {
        canvasWidth = 128;
        canvasHeight = 128;
        // The lambda reads bufferSize only on the first get(), after the block has set it to 128 *
        // 128 = 16384.
        bufferPool = ThreadLocal.withInitial(() -> new byte[bufferSize]);
        bufferSize = canvasWidth * canvasHeight;
        readStride = canvasWidth;
        writeStride = canvasWidth;
        originX = 0;
        originY = 0;
        snapshotX = canvasWidth;
        snapshotY = canvasWidth;
        snapshotWidth = 0;
        snapshotHeight = 0;
    }

    public MapCanvas() {
        // Casting -1 to byte fills every pixel with 0xFF.
        Arrays.fill(this.pixels, (byte)backgroundColor);
    }

    public void setPixel(int x, int y, byte color) {
        // Row-major with stride 128, so (3, 2) is index 2 * 128 + 3 = 259. Writes outside the grid
        // or with an unchanged value are skipped.
        if (x >= 0 && y >= 0 && x < canvasWidth && y < canvasHeight && this.pixels[y * readStride + x] != color) {
            this.pixels[y * writeStride + x] = color;
        }
    }

    public void drawImage(int px, int py, BufferedImage image) {
        int[] data = ImagePaletteMapper.mapImageToPalette(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // Pixels that land outside the canvas after the px, py offset are clipped by setPixel.
        for (int x = originX; x < width; ++x) {
            for (int y = originY; y < height; ++y) {
                this.setPixel(px + x, py + y, (byte)data[y * width + x]);
            }
        }
    }

    public PackedBlock snapshot() {
        // Passes fixed values of 128, 128, 0 and 0 together with the canvas's own array reference.
        return new PackedBlock(snapshotX, snapshotY, snapshotWidth, snapshotHeight, this.pixels);
    }
}
