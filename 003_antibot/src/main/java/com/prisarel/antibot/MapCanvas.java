/*
 * Keeps a grid of byte colour values in a buffer that is reused per thread and refilled with one
 * fill value each time a canvas is built. setPixel writes one in-bounds value, drawImage feeds
 * every pixel of an image through setPixel, and toByteFrame hands the buffer on as a ByteFrame.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    private static int width = Integer.reverse(16777216);
    private static int height = Integer.reverse(16777216);
    private static int stride = Integer.reverse(16777216);

    private static final int bufferSize = 134217728 >>> 109 | 134217728 << ~109 + 1;
    // One pixel buffer per thread, reused by every canvas created on that thread.
    private static final java.lang.ThreadLocal<byte[]> bufferHolder =
    ThreadLocal.withInitial(() -> new byte[bufferSize]);
    private final byte[] buffer;

    public MapCanvas() {
        // Canvases built on the same thread share this one array, so building a new canvas
        // overwrites the contents of an earlier one.
        buffer = bufferHolder.get();

        // The refill is needed because the reused buffer still holds the previous canvas's pixels.
        Arrays.fill(buffer, (byte) fillValue);
    }

    public void setPixel(int cx, int cy, byte color) {
        // Coordinates outside the canvas are dropped without error, so an image may hang off an
        // edge.
        if (cx >= 0 && cy >= 0 && cx < width && cy < height) {
            int index = cy * writeStride + cx;

            if (buffer[cy * stride + cx] == color) {
                return;
            }

            buffer[index] = color;
        }
    }

    public void drawImage(int ox, int oy, BufferedImage image) {
        int[] rgb = ImagePixels.extract(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        for (int x = originX; x < width; x++) {
            for (int y = originY; y < height; y++) {
                // The cast keeps only the low 8 bits of each extracted int.
                setPixel(ox + x, oy + y, (byte) rgb[y * width + x]);
            }
        }
    }

    public ByteFrame toByteFrame() {
        // The thread's shared buffer array itself is passed, not a fresh one.
        return new ByteFrame(frameWidth, frameHeight, frameOffsetX, frameOffsetY, buffer);
    }

    private static final int writeStride = (67108864 >>> 115 | 67108864 << -115) & ~0;
    private static final int originX = 0 >>> 141 | 0 << ~141 + 1;
    private static final int originY = Integer.reverse(0);
    private static final int frameWidth = Integer.reverse(16777216);
    private static final int frameHeight = Integer.reverse(16777216);
    private static final int frameOffsetX = 0 >>> 43 | 0 << ~43 + 1;
    private static final int frameOffsetY = (0 >>> 144 | 0 << ~144 + 1) & ~0;
    private static final int fillValue = Integer.reverse(-1);
}
