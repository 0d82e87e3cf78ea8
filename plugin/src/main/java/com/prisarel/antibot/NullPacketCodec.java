/*
 * Implements both ByteWriter methods as no-ops, so buffers stay untouched for every protocol
 * version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NullPacketCodec implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf buf, int protocolVersion) {
    }

    @Override
    public void writeFirst(ByteBuf buf, int protocolVersion) {
    }
}
