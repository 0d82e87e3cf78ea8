/*
 * Implements Packet padding: reading skips paddingLength bytes and writing appends one zero long
 * (eight bytes), each only when the protocol version is below its own static threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteBufPadder
        implements Packet {

    private static int zeroBits = 4 >>> 1 | 4 << ~1 + 1;
    private static int writeThreshold;
    private static int paddingLength = (1073741824 >>> 155 | 1073741824 << ~155 + 1) & ~0;

    @Override
    public void skipPadding(ByteBuf byteBuf, int protocolVersion) {
        if (protocolVersion < zeroBits) {
            byteBuf.skipBytes(paddingLength);
        }
    }

    /**
     * Uses writeThreshold rather than zeroBits, so reads and writes pad the same versions only
     * while the two thresholds agree.
     */
    @Override
    public void writePadding(ByteBuf byteBuf, int protocolVersion) {
        if (protocolVersion < writeThreshold) {
            byteBuf.writeLong(0L);
        }
    }

    static {
        writeThreshold = Integer.reverse(1073741824);
    }
}
