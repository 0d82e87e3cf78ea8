/*
 * Skips a fixed run of bytes in a buffer whenever the given length falls below a limit.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ShortFrameSkipper implements ByteWriter {
    private static int skipLimit;
    private static int skipLength;
    private static int padLimit;

    static {
        // Rotating 8192 right by 12 (140 mod 32) gives skipLimit 2, and rotating 2^30 right by 27
        // gives skipLength 8.
        ShortFrameSkipper.skipLimit = (8192 >>> 140 | 8192 << -140) & ~0;
        ShortFrameSkipper.skipLength = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
        ShortFrameSkipper.padLimit = 262144 >>> 209 | 262144 << ~209 + 1;
    }

    @Override
    public void writeFirst(ByteBuf out, int length) {
        if (length < ShortFrameSkipper.skipLimit) {
            out.skipBytes(ShortFrameSkipper.skipLength);
        }
    }
}
