/*
 * A ByteWriter whose writeSecond ignores both arguments and leaves the buffer untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpPrefixWriter implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf buf, int val) {
    }
}
