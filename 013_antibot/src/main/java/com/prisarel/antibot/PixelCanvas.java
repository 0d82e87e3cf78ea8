/*
 * Holds a byte-per-pixel drawing surface in a per-thread buffer. Callers can set single pixels or
 * stamp a BufferedImage mapped to byte colours, and createView hands the buffer on. Size, strides
 * and view parameters are static values assigned before the pool is built, since the pool's
 * initial lambda reads bufferLength.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PixelCanvas {
    // Each thread reuses one buffer of bufferLength bytes
    private static final ThreadLocal<byte[]> bufferPool;
    private static int bufferLength;
    private static int fillValue;
    private static int maxHeight;
    private static int maxWidth;
    private static int readStride;
    private static int startX;
    private static int startY;
    private static int viewOffset;
    private static int viewStride;
    private static int viewX;
    private static int viewY;
    private static int writeStride;
    static {
        bufferLength = 16 >>> 182 | 16 << -182;
        fillValue = (-1 >>> 128 | -1 << -128) & ~0;
        maxWidth = (524288 >>> 44 | 524288 << -44) & ~0;
        maxHeight = Integer.reverse(16777216);
        readStride = Integer.reverse(16777216);
        writeStride = 8388608 >>> 144 | 8388608 << -144;
        startX = (0 >>> 172 | 0 << -172) & ~0;
        startY = 0 >>> 120 | 0 << ~120 + 1;
        viewX = Integer.reverse(16777216);
        viewY = (67108864 >>> 147 | 67108864 << ~147 + 1) & ~0;
        viewStride = 0 >>> 96 | 0 << -96;
        viewOffset = 0 >>> 238 | 0 << -238;
    }
    static {
        bufferPool = ThreadLocal.withInitial(() -> new byte[bufferLength]);
    }

    private final byte[] buffer;

    public PixelCanvas() {
        this.buffer = bufferPool.get();
        // Every canvas made on one thread shares that thread's buffer, and this fill resets it, so
        // a new canvas wipes any earlier one from the same thread.
        Arrays.fill(this.buffer, (byte) (fillValue));
    }

    public DataBlock createView() {
        return new DataBlock(viewX, viewY, viewStride, viewOffset, this.buffer);
    }

    public void setPixel(int x, int y, byte color) {
        // Points outside the bounds are dropped silently, which lets drawImage clip images that
        // hang off an edge or start at negative coordinates.
        if (x >= 0 && y >= 0 && x < maxWidth && y < maxHeight) {
            // A pixel sits at y times the stride plus x, so with stride w, point (3,2) is index
            // 2w+3. The read and write use separate stride fields, and the write happens only when
            // the colour differs.
            if (buffer[y * readStride + x] != color) {
                buffer[y * writeStride + x] = color;
            }
        }
    }

    public void drawImage(int x, int y, BufferedImage image) {
        // The mapped array is read row-major at index y*width+x, and the cast to byte keeps only
        // its low 8 bits.
        int[] mappedRgb = CaptchaBase.mapImage(image);
        int imgWidth = image.getWidth(null);
        int imgHeight = image.getHeight(null);
        // Columns run in the outer loop and rows in the inner one, starting from the fixed startX
        // and startY offsets into the image.
        for (int canvasX = startX; canvasX < imgWidth; ++canvasX) {
            for (int canvasY = startY; canvasY < imgHeight; ++canvasY) {
                setPixel(x + canvasX, y + canvasY, (byte) mappedRgb[canvasY * imgWidth + canvasX]);
            }
        }
    }
}
