/*
 * Holds one byte array as a packet body. writeFirst reads it from a Netty buffer through
 * VarIntReader and writeSecond writes it back, both ignoring the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteArrayPacket
implements ByteWriter {
    byte[] data;

    @Override
    public void writeSecond(ByteBuf buf, int protocolVersion) {
        VarIntReader.writeByteArray(buf, this.data);
    }

    @Override
    public void writeFirst(ByteBuf buf, int protocolVersion) {
        this.data = VarIntReader.readByteArray(buf);
    }

    public byte[] getData() {
        return this.data;
    }

    public ByteArrayPacket(byte[] data) {
        this.data = data;
    }

    public ByteArrayPacket() {
    }
}
