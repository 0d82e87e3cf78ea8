/*
 * Builds a byte raster of color indices. Each instance takes this thread's reused buffer and fills
 * it with a fixed byte. drawImage converts a BufferedImage through ImageUtil.toMapColors and
 * copies it in pixel by pixel through setPixel, which drops any coordinate outside the width and
 * height bounds. toPixelMap then wraps the buffer, with fixed dimensions and offsets, into
 * PacketData.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PixelCanvas {

    private static int width = 8388608 >>> 16 | 8388608 << 16, height = Integer.reverse(0b00000001000000000000000000000000), readStride = 0b00000000000000100000000000000000 >>> 106 | 0b00000000000000100000000000000000 << -106, writeStride = Integer.reverse(0b00000001000000000000000000000000), originX = 0 >>> 229 | 0 << 229, originY = 0 >>> 149 | 0 << 149, outWidth = (4 >>> 219 | 4 << -219) & ~0, outHeight = 0b00000000000000010000000000000000 >>> 233 | 0b00000000000000010000000000000000 << -233, outOffsetX = (0 >>> 178 | 0 << -178) & ~0, outOffsetY = (0 >>> 213 | 0 << -213) & ~0, fillByte = -1 >>> 185 | -1 << -185;

    private final byte[] pixels;

    private static int bufferSize = Integer.reverse(0b00000000000000100000000000000000);
    /**
     * Each thread gets one buffer, so canvases created on the same thread share the same pixels,
     * and a new canvas refills them.
     */
    private static final ThreadLocal<byte[]> bufferPool = ThreadLocal.withInitial(() -> new byte[bufferSize]);

    public PixelCanvas() {
        this.pixels = bufferPool.get();
        Arrays.fill(this.pixels, (byte) fillByte);
    }

    public void drawImage(int x, int y, BufferedImage image) {
        int[] imgPixels = ImageUtil.toMapColors(image);
        int w = image.getWidth(null), h = image.getHeight(null);
        for (int imgX = originX; imgX < w; imgX++) {
            for (int imgY = originY; imgY < h; imgY++) {
                // Source colors are read row-major at imgY * w + imgX, so toMapColors must return
                // at least w * h entries.
                setPixel(x + imgX, y + imgY, (byte) imgPixels[imgY * w + imgX]);
            }
        }
    }

    public PacketData toPixelMap() {
        return new PacketData(outWidth, outHeight, outOffsetX, outOffsetY, pixels);
    }

    public void setPixel(int x, int y, byte color) {
        // The comparison reads with readStride and the write uses writeStride; the write is
        // skipped when the stored byte already equals the new color.
        if (x >= 0 && y >= 0 && x < width && y < height && pixels[y * readStride + x] != color) {
            pixels[y * writeStride + x] = color;
        }
    }
}
