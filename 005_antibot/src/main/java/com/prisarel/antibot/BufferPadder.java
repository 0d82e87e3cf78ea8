package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class BufferPadder implements PacketCodec2 {

    private static int skipLimit = Integer.reverse(1073741824);

    private static int skipAmount = Integer.reverse(268435456);

    private static int writeLimit = Integer.reverse(1073741824);

    @Generated
    public BufferPadder() {}

    // Writes eight zero bytes when the index is below the limit.
    @Override
    public void write(ByteBuf buf, int index) {
        if (index < writeLimit) {
            buf.writeLong(0L);
        }
    }

    // Skips the padding bytes when the index is below the limit.
    @Override
    public void read(ByteBuf buf, int index) {
        if (index < skipLimit) {
            buf.skipBytes(skipAmount);
        }
    }
}
