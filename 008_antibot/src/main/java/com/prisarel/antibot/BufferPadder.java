/*
 * Adjusts a Netty buffer by protocol version: below padLimit, writeSecond appends eight zero
 * bytes, and below skipLimit, writeFirst skips skipLength bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BufferPadder implements ByteWriter {

    @Override
    public void writeSecond(ByteBuf buffer, int protocolVersion) {
        if (protocolVersion < PacketPadder3.padLimit) {
            buffer.writeLong(0);
        }
    }

    @Override
    public void writeFirst(ByteBuf buffer, int protocolVersion) {
        if (protocolVersion < PacketPadder3.skipLimit) {
            buffer.skipBytes(PacketPadder3.skipLength);
        }
    }

}
