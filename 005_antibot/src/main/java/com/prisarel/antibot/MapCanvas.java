/*
 * Paints a 128 by 128 map image, one palette byte per pixel, and wraps it in a Packet covering the
 * whole map from the origin. Every canvas on a thread shares that thread's buffer and refills it
 * with -1 when created, so a new canvas wipes older ones. drawImage converts the image with
 * ColorPalette and passes each pixel to setPixel.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {
    private final byte[] buf;
    private static final int bytesLen = 16384;

    private static final int edgeLen = 128;
    private static final int rowSize = 128;
    // one pixel buffer per thread, reused by every canvas created on it
    private static final ThreadLocal<byte[]> bufs;
    private static final int fillValue = -1;

    private static final int frameColumns = 128, frameRows = 128;
    private static final int frameX = 0;
    private static final int frameY = 0;

    static {
        bufs = ThreadLocal.withInitial(() -> new byte[bytesLen]);
    }

    public MapCanvas() {
        buf = bufs.get();
        Arrays.fill(buf, (byte) fillValue);
    }

    public Packet toFrame() {
        return new Packet(frameColumns, frameRows, frameX, frameY, buf);
    }

    public void drawImage(int x, int y, BufferedImage image) {
        int[] palette = ColorPalette.mapImage(image);
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        for (int px = 0; px < w; px++) {
            for (int py = 0; py < h; py++) {
                setPixel(x + px, y + py, (byte) palette[px + py * w]);
            }
        }
    }

    public void setPixel(int x, int y, byte color) {
        // Pixels off the square are dropped, and for example pixel (3, 2) lands at index 3 + 2 *
        // 128 = 259.
        if (x >= 0 && y >= 0 && x < edgeLen && y < edgeLen && buf[x + y * rowSize] != color) {
            buf[x + y * edgeLen] = color;
        }
    }
}
