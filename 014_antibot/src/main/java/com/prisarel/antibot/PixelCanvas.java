/*
 * Keeps a byte-per-pixel canvas, sets single pixels or draws a palette-converted image at an
 * offset, and wraps the bytes in a PacketFrame. The array comes from a per-thread pool, so
 * canvases built on one thread share it, and each new canvas refills it with fillValue.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PixelCanvas {
    /**
     * The initializer reads bufferSize only on a thread's first get, which comes after class
     * initialization has set it.
     */
    private static final ThreadLocal<byte[]> bufferPool = ThreadLocal.withInitial(() -> new byte[PixelCanvas.bufferSize]);
    private final byte[] pixels = bufferPool.get();
    private static int width = Integer.reverse(16777216);
    private static int height = (64 >>> 191 | 64 << -191) & -1;
    private static int readStride = (Integer.MIN_VALUE >>> 120 | Integer.MIN_VALUE << -120) & -1;
    private static int writeStride = (1048576 >>> 109 | 1048576 << ~109 + 1) & -1;
    private static int originX = Integer.reverse(0);
    private static int originY = Integer.reverse(0);
    private static int snapX = (8192 >>> 166 | 8192 << -166) & -1;
    private static int snapY = (262144 >>> 43 | 262144 << ~43 + 1) & -1;
    private static int snapWidth = 0 >>> 189 | 0 << ~189 + 1;
    private static int snapHeight = Integer.reverse(0);
    private static int bufferSize = 131072 >>> 131 | 131072 << -131;
    private static int fillValue = Integer.reverse(-1);

    public void setPixel(int x, int y, byte value) {
        // Coordinates outside the canvas are ignored rather than throwing.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            if (pixels[y * readStride + x]!= value) {
                pixels[y * writeStride + x] = value;
            }
        }
    }

    public void drawImage(int x, int y, BufferedImage bufferedImage) {
        int[] colors = MapColorPalette.convertImage(bufferedImage);
        int width = bufferedImage.getWidth(null);
        int height = bufferedImage.getHeight(null);
        // The local width and height shadow the static fields. colors is row-major, so pixel (i,
        // j) is at j * width + i, and setPixel drops any pixel that lands off the canvas.
        for (int i = originX; i < width; i++) {
            for (int j = originY; j < height; j++) {
                setPixel(x + i, y + j, (byte) colors[j * width + i]);
            }
        }
    }

    public PacketFrame snapshot() {
        return new PacketFrame(snapX, snapY, snapWidth, snapHeight, pixels);
    }

    public PixelCanvas() {
        Arrays.fill(pixels, (byte) fillValue);
    }
}
