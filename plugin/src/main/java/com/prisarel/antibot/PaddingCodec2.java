/*
 * Applies fixed-size byte adjustments that depend on a progress count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingCodec2 implements ByteWriter {
    private static int skipLimit = 2;
    private static int skipBytesLength = 8;
    /**
     * (8192 >>> 12) is 2, and 2 & 1023 is 2, so both limits equal 2.
     */
    private static int zeroPadLimit = (8192 >>> 12) & 1023;

    @Override
    public void writeSecond(ByteBuf buf, int soFar) {
        if (soFar < zeroPadLimit) {
            // Appends eight zero bytes only when soFar is 0 or 1.
            buf.writeLong(0L);
        }
    }

    @Override
    public void writeFirst(ByteBuf buf, int soFar) {
        if (soFar < skipLimit) {
            // Moves the reader index forward eight bytes; Netty throws IndexOutOfBoundsException
            // if fewer than eight are readable.
            buf.skipBytes(skipBytesLength);
        }
    }
}
