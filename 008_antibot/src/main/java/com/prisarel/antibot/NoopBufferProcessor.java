/*
 * Implements ByteWriter with a writeSecond that leaves the buffer untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoopBufferProcessor implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf byteBuf, int dimension) {
        // NO OP
    }
}
