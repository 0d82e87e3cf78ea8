/*
 * Implements ByteWriter by ignoring writeFirst, leaving the buffer untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoopWriter implements ByteWriter {

    @Override
    public void writeFirst(ByteBuf buf, int len) {
        // noop
    }
}
