/*
 * ByteWriter whose writeSecond discards the buffer and strength without touching either.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EmptyBufferHandler implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf input, int strength) {
        // ignore
    }
}
