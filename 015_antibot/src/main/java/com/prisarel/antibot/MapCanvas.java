/*
 * Holds a grid of byte pixels that callers fill through setPixel or drawImage and then hand out as
 * a ByteBlock through toMapData. The canvas bounds, row strides, origin offsets and output region
 * are static fields set once in the static initializer, so every instance shares the same
 * geometry. The pixel array comes from a per-thread pool, so canvases created on the same thread
 * share one array, and each constructor clears whatever the previous canvas drew.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    private static int regionHeight;
    private static int originOffsetY;
    private static int regionX;
    private static int regionY;
    private static int writeRowStride;
    /**
     * Cast to byte in the constructor, so only its low 8 bits become the blank value of every
     * pixel.
     */
    private static int fillByte = Integer.reverse(-1);
    private static int canvasHeight;
    private static int bufferSize;
    private static int rowStride;
    private static int regionWidth;
    private static int canvasWidth = Integer.reverse(16777216);
    private static int originOffsetX;
    /**
     * Each array is allocated with bufferSize bytes, and bufferSize is read when a thread first
     * asks for its buffer.
     */
    private static final ThreadLocal<byte[]> bufferPool;

    private final byte[] pixels;

    static {
        canvasHeight = Integer.reverse(16777216);
        rowStride = (131072 >>> 202 | 131072 << -202) & ~0;
        writeRowStride = Integer.reverse(16777216);
        originOffsetX = (0 >>> 150 | 0 << -150) & ~0;
        originOffsetY = 0 >>> 204 | 0 << ~204 + 1;
        regionX = (262144 >>> 75 | 262144 << -75) & ~0;
        regionY = 2 >>> 26 | 2 << ~26 + 1;
        regionWidth = Integer.reverse(0);
        regionHeight = Integer.reverse(0);
        bufferSize = Integer.reverse(131072);
        // Each thread reuses one pixel buffer.
        bufferPool = ThreadLocal.withInitial(() -> new byte[bufferSize]);
    }

    public MapCanvas() {
        this.pixels = bufferPool.get();
        // The buffer is reused, so the fill is what erases the previous canvas's pixels on this
        // thread.
        Arrays.fill(pixels, (byte) fillByte);
    }

    public void setPixel(int x, int y, byte color) {
        // Coordinates outside the canvas are dropped without error, which is how drawImage clips
        // images that overhang an edge.
        if (x >= 0 && y >= 0 && x < canvasWidth && y < canvasHeight) {
            int idx = y * rowStride + x;
            // A write happens only when the colour differs from the value already stored.
            if (pixels[idx] != color) {
                pixels[y * writeRowStride + x] = color;
            }
        }
    }

    public void drawImage(int startX, int startY, BufferedImage image) {
        // The rasterized ints are read row by row as y * width + x, and the byte cast keeps only
        // their low 8 bits.
        int[] imageData = ImageRasterizer.rasterize(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        // The loops run column by column, starting at the static origin offsets instead of 0.
        for (int x = originOffsetX; x < width; ++x) {
            for (int y = originOffsetY; y < height; ++y) {
                setPixel(startX + x, startY + y, (byte) imageData[y * width + x]);
            }
        }

    }

    public ByteBlock toMapData() {
        // The pooled array itself is passed on, so a later canvas on the same thread refills it.
        return new ByteBlock(regionX, regionY, regionWidth, regionHeight, pixels);
    }
}
