/*
 * Draws byte pixels into a 128 by 128 buffer reused per thread and drops anything outside it. A
 * new canvas clears the thread's buffer to -1, drawImage writes each image pixel through setPixel,
 * and snapshot wraps the current buffer in a Frame.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PixelCanvas {

    // Each thread reuses one pixel buffer.
    private static final ThreadLocal<byte[]> bufferPool = ThreadLocal.withInitial(() -> new byte[PixelCanvas.bufferSize]);
    /**
     * 176 & 31 is 16, so this is 2^30 >>> 16 = 16384 (the left shift overflows to 0), which is 128
     * * 128; the pool's initializer reads it on first get, after static init.
     */
    private static int bufferSize = (1073741824 >>> 176 | 1073741824 << ~176 + 1) & ~0;
    private static int offsetY = Integer.reverse(0);
    /**
     * 4 << 5 gives 128, the same row stride writeStride yields, so the read and write index match.
     */
    private static int readStride = (4 >>> 155 | 4 << -155) & ~0;
    private static int writeStride = 524288 >>> 108 | 524288 << ~108 + 1;
    private static int fillValue = Integer.reverse(-1);
    private static int originX = (0 >>> 56 | 0 << -56) & ~0;
    private static int originY = 0 >>> 255 | 0 << ~255 + 1;
    private final byte[] pixels;
    private static int frameWidth = Integer.reverse(16777216);
    private static int frameHeight = (8 >>> 220 | 8 << -220) & ~0;
    private static int offsetX = 0 >>> 10 | 0 << -10;
    private static int maxHeight = Integer.reverse(16777216);
    private static int maxWidth = 256 >>> 161 | 256 << ~161 + 1;

    public PixelCanvas() {
        // Two canvases built on one thread share this array, so the second one's fill erases the
        // first's pixels.
        pixels = bufferPool.get();
        Arrays.fill(pixels, (byte)fillValue);
    }

    public void setPixel(int x, int y, byte value) {
        // All four bounds are 128, so the largest index is 127 * 128 + 127 = 16383, inside the
        // buffer.
        if (x >= 0 && y >= 0 && x < maxWidth && y < maxHeight) {
            final int index = y * readStride + x;
            if (pixels[index] != value) {
                pixels[y * writeStride + x] = value;
            }
        }
    }

    public void drawImage(int posX, int posY, BufferedImage image) {
        // Source pixels are read row-major as y * imageWidth + x, and the byte cast keeps the low
        // 8 bits; with posX 120 and a 16-wide image, only columns 120 to 127 are drawn.
        int[] sourcePixels = CaptchaCursor.getPixels(image);
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        for (int x = originX; x < imageWidth; ++x) {
            for (int y = originY; y < imageHeight; ++y) {
                setPixel(posX + x, posY + y, (byte) sourcePixels[y * imageWidth + x]);
            }
        }
    }

    public Frame snapshot() {
        // Frame gets width and height 128 and offsets 0, 0.
        return new Frame(frameWidth, frameHeight, offsetX, offsetY, pixels);
    }
}
