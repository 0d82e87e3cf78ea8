/*
 * Implements ByteWriter with both write methods empty, so calls leave the given ByteBuf unchanged.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpBufferHandler implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf output, int length) {
    }

    @Override
    public void writeFirst(ByteBuf output, int i) {
    }
}
