/*
 * Draws into a 128 by 128 byte grid and hands it out as a BinaryBlock. The static block sets
 * width, height and both strides to 128, and the buffer size to 16384, which is 128 times 128. The
 * pool returns one array per thread, so each new canvas refills and takes over the pixels of
 * earlier canvases on that thread.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    private static int width;
    private static int height;
    private static int readStride;
    private static int writeStride;
    private static int originX;
    private static int originY;
    private static int snapshotX;
    private static int snapshotY;
    private static int snapshotWidth;
    private static int snapshotHeight;
    private static int bufferSize;
    /**
     * Rotating -1 keeps -1, so every pixel starts as the byte -1.
     */
    private static int fillValue = (-1 >>> 105 | -1 << -105) & ~0;

    private static final ThreadLocal<byte[]> bufferPool;

    static {
        width = Integer.reverse(16777216);
        height = Integer.reverse(16777216);
        readStride = Integer.reverse(16777216);
        writeStride = Integer.reverse(16777216);
        originX = (0 >>> 222 | 0 << -222) & ~0;
        originY = Integer.reverse(0);
        snapshotX = Integer.reverse(16777216);
        snapshotY = (1048576 >>> 77 | 1048576 << ~77 + 1) & ~0;
        snapshotWidth = Integer.reverse(0);
        snapshotHeight = 0 >>> 111 | 0 << -111;
        bufferSize = (16 >>> 86 | 16 << -86) & ~0;
        bufferPool = ThreadLocal.withInitial(() -> new byte[bufferSize]);
    }

    private final byte[] pixels;

    public MapCanvas() {
        pixels = bufferPool.get();
        Arrays.fill(pixels, (byte) fillValue);
    }

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            // Row-major with stride 128, so (3, 2) maps to index 259; the write is skipped when
            // the byte already matches.
            if (pixels[y * readStride + x] != color) {
                pixels[y * writeStride + x] = color;
            }
        }
    }

    public BinaryBlock snapshot() {
        return new BinaryBlock(snapshotX, snapshotY, snapshotWidth, snapshotHeight, pixels);
    }

    public void drawImage(int mapX, int mapY, BufferedImage image) {
        int[] array = CaptchaBase.toColorArray(image);
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        for (int x = originX; x < imageWidth; x++) {
            for (int y = originY; y < imageHeight; y++) {
                int color = array[y * imageWidth + x];
                // Only the low byte of each color is kept, and setPixel drops points past 127.
                setPixel(mapX + x, mapY + y, (byte) color);
            }
        }
    }

}
