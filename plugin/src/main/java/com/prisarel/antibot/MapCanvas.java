/*
 * Holds a 128 by 128 grid of palette indices that starts filled with -1. Callers plot single
 * pixels or draw an image mapped through PaletteMapper, and toMapData wraps the grid as an
 * EncodedFrame at offset 0,0. Any pixel outside the grid is silently dropped.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    static final int WIDTH = 128;
    static final int HEIGHT = 128;

    static final ThreadLocal<byte[]> bufferCache = ThreadLocal.withInitial(() -> new byte[WIDTH * HEIGHT]);
    /**
     * The array comes from a per-thread cache, so canvases created on the same thread share one
     * array, and constructing a canvas refills it.
     */
    final byte[] pixels = bufferCache.get();

    public void setPixel(int x, int y, byte paletteIdx) {
        if (x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT) {
            int idx = y * WIDTH + x;
            if (pixels[idx] != paletteIdx) {
                pixels[idx] = paletteIdx;
            }
        }
    }

    public MapCanvas() {
        byte transparent = (byte) -1;
        Arrays.fill(pixels, transparent);
    }

    public EncodedFrame toMapData() {
        return new EncodedFrame(WIDTH, HEIGHT, 0, 0, pixels);
    }

    public void drawImage(int startX, int startY, BufferedImage img) {
        int[] mapped = PaletteMapper.mapImage(img);
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // The mapped array is row-major, so pixel (x, y) sits at y * w + x. For example,
                // in a 10-wide image, (3, 2) is index 23.
                setPixel(startX + x, startY + y, (byte) mapped[y * w + x]);
            }
        }
    }
}
