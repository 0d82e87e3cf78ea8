/*
 * Handles protocol-version-dependent padding in a Netty ByteBuf: writePadding appends one
 * eight-byte zero long below writeBelowVersion, and skipPadding advances the reader past
 * paddingLength bytes below skipBelowVersion; the two thresholds are set independently.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BufferPadder
implements Packet {
    private static int skipBelowVersion = (2097152 >>> 180 | 2097152 << ~180 + 1) & ~0;
    private static int paddingLength = Integer.reverse(268435456);
    private static int writeBelowVersion = Integer.reverse(1073741824);

    @Override
    public void writePadding(ByteBuf buf, int protocolVersion) {
        if (protocolVersion < writeBelowVersion) {
            buf.writeLong(0L);
        }
    }

    @Override
    public void skipPadding(ByteBuf buf, int protocolVersion) {
        if (protocolVersion < skipBelowVersion) {
            // Netty's skipBytes throws IndexOutOfBoundsException if fewer than paddingLength bytes
            // are readable.
            buf.skipBytes(paddingLength);
        }
    }
}
