/*
 * Writes, and on reading skips, an eight-byte padding field, but only for protocol versions below
 * 2, so writer and reader stay aligned.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class PingPacket implements Packet2 {

    /**
     * Integer.reverse moves bit 30 to bit 1 and bit 28 to bit 3, so both thresholds are 2 and
     * skipCount is 8, one long's width.
     */
    private static int skipThreshold = Integer.reverse(1073741824);
    private static int longThreshold = Integer.reverse(1 << 30);
    private static int skipCount = Integer.reverse(1 << 28);

    @Override
    public void writePadding(ByteBuf buffer, int version) {
        if (version < longThreshold) {
            buffer.writeLong(0L);
        }
    }

    @Override
    public void skipPadding(ByteBuf buffer, int version) {
        if (version < skipThreshold) {
            buffer.skipBytes(skipCount);
        }
    }
}
