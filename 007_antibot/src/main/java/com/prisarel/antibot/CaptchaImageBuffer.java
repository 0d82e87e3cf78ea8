/*
 * Keeps a 128 by 128 canvas of one-byte colour values, starting as all 0xFF, draws images onto it
 * with clipping, and wraps it in a PacketData. The pixel array comes from a per-thread pool, so
 * instances made on the same thread share one array and each constructor resets it.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class CaptchaImageBuffer {

    private static final int canvasWidth = 128, canvasHeight = 128;
    private static final int readStride = 128, writeStride = 128;
    private static final int bufferSize = 128 * 128;
    // One pixel buffer is shared by all instances created on the same thread
    private static final ThreadLocal<byte[]> bufferPool = ThreadLocal.withInitial(() -> new byte[bufferSize]);

    private static final int originX = 128, originY = 128;
    private static final int snapshotWidth = 0, snapshotHeight = 0;
    private static final int startX = 0, startY = 0;
    private static final int fillValue = 0xFF;

    /**
     * Taken from the pool, so creating another instance on this thread refills the array this
     * instance draws on.
     */
    private final byte[] pixels = bufferPool.get();

    public CaptchaImageBuffer() {
        Arrays.fill(pixels, (byte) fillValue);
    }

    public void drawImage(int offsetX, int offsetY, BufferedImage image) {
        int[] colors = CaptchaRandomSource.mapImagePixels(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        for (int x = startX; x < width; ++x) {
            for (int y = startY; y < height; ++y) {
                // Colours are stored row by row: in a 10-pixel-wide image, pixel (3, 2) is read
                // from index 2 * 10 + 3 = 23.
                setPixel(offsetX + x, offsetY + y, (byte) colors[y * width + x]);
            }
        }
    }

    public void setPixel(int x, int y, byte color) {
        // Pixels outside 0..127 on either axis are dropped, so an image may hang off the canvas
        // edge.
        if (x < 0 || y < 0 || x >= canvasWidth || y >= canvasHeight) {
            return;
        }

        // For example, (5, 2) maps to 2 * 128 + 5 = 261.
        int index = y * readStride + x;
        if (pixels[index] != color) {
            pixels[y * writeStride + x] = color;
        }
    }

    public PacketData snapshot() {
        return new PacketData(originX, originY, snapshotWidth, snapshotHeight, pixels);
    }
}
