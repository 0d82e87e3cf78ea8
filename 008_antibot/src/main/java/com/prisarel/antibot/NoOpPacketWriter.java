/*
 * A ByteWriter whose writeSecond ignores both the buffer and the length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpPacketWriter implements ByteWriter {
    @Override
    public void writeSecond(ByteBuf buf, int length) {
        // ignore
    }
}
