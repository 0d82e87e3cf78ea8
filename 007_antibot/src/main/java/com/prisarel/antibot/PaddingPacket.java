/*
 * Handles an 8-byte filler that exists only for protocol versions below 2: reading discards those
 * bytes, writing emits a zero long, and newer versions carry nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class PaddingPacket implements PacketField {

    private static int readFlag = 2;
    private static int requireRead = 8;
    private static int writeFlag = 2;

    // Versions below the threshold carry an extra 8-byte long.
    @Override
    public void readExtraFrom(ByteBuf byteBuf, int i) {
        if (i < readFlag) {
            byteBuf.skipBytes(requireRead);
        }
    }

    @Override
    public void writeExtraFrom(ByteBuf byteBuf, int i) {
        if (i < writeFlag) {
            byteBuf.writeLong(0L);
        }
    }
}
