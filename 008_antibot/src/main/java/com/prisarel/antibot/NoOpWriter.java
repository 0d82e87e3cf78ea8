/*
 * Implements ByteWriter with a writeFirst that leaves the buffer and value untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpWriter implements ByteWriter {

    @Override
    public void writeFirst(ByteBuf buffer, int value) {
    }
}
