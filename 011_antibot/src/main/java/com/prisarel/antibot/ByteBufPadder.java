/*
 * Implements the Packet padding hooks for Netty buffers. skipPadding advances the reader index by
 * skipLength bytes when the given length is below skipThreshold, and writePadding appends one zero
 * long when the size is below maxLength.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteBufPadder
implements Packet {
    private static int skipThreshold = (2097152 >>> 180 | 2097152 << -180) & ~0;
    private static int skipLength = (8192 >>> 138 | 8192 << ~138 + 1) & ~0;
    private static int maxLength = (1073741824 >>> 61 | 1073741824 << ~61 + 1) & ~0;

    @Override
    public void skipPadding(ByteBuf msg, int length) {
        if (length < skipThreshold) {
            msg.skipBytes(skipLength);
        }
    }

    @Override
    public void writePadding(ByteBuf out, int messageSize) {
        if (messageSize < maxLength) {
            out.writeLong(0L);
        }
    }
}
