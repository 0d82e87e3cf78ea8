/*
 * Keeps a 128 by 128 byte pixel buffer that images are drawn into pixel by pixel and that is
 * handed out, with position values, as a ProtocolInfo. The buffer comes from a per-thread pool, so
 * every canvas created on one thread shares one array, and each new canvas refills it with
 * fillByte.
 */
package com.prisarel.antibot;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MapCanvas {

    private static int maxWidth = 128;
    private static int maxHeight = 128;
    private static int clipY;
    /**
     * Allocates one array per thread on first use; later get calls on that thread return the same
     * array.
     */
    private static final ThreadLocal<byte[]> scratchBuffers = ThreadLocal.withInitial(() -> new byte[maxWidth * maxHeight]);
    private final byte[] pixelBuffer;

    private static int offsetX = 128;
    private static int bufferLimit = 128;

    private static int clipX;
    private static int rowStride = maxWidth;
    /**
     * Cast to byte this is -1.
     */
    private static int fillByte = 0xff;
    private static int scratchSize = maxWidth * maxHeight;
    private static int pitch = maxWidth;
    private static int scanStartX;
    private static int scanStartY;

    public ProtocolInfo snapshot() {
        // Passes the buffer array itself. clipX and clipY are never assigned in this class, so
        // they are 0.
        return new ProtocolInfo(offsetX, bufferLimit, clipX, clipY, pixelBuffer);
    }

    public MapCanvas() {
        this.pixelBuffer = scratchBuffers.get();
        Arrays.fill(this.pixelBuffer, (byte) fillByte);
    }

    public void drawImage(int left, int top, BufferedImage image) {
        int[] values = DataBlock.getPixels(image);
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // scanStartX and scanStartY are never assigned here, so the scan covers the whole image.
        for (int x = scanStartX; x < w; x++) {
            for (int y = scanStartY; y < h; y++) {
                // values is read row-major, and the byte cast keeps the low eight bits. With left
                // 120 and a 16-wide image, only x from 120 to 127 is written; setPixel drops the
                // rest.
                setPixel(left + x, top + y, (byte) values[y * w + x]);
            }
        }
    }

    public void setPixel(int x, int y, byte value) {
        if (x >= 0 && y >= 0 && x < maxWidth && y < maxHeight) {
            // rowStride and pitch both equal maxWidth, so the read and the write touch the same
            // cell; the write is skipped when the value is already there.
            if (pixelBuffer[y * rowStride + x] != value) {
                pixelBuffer[y * pitch + x] = value;
            }
        }
    }
}
