/*
 * Carries a raw byte array as a packet body, writing and reading it through VarIntStringCodec; the
 * protocol version is ignored, and getData returns the held array itself.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteArrayPacket implements Packet2 {

    private byte[] data;

    @Override
    public void write(ByteBuf buf, int version) {
        VarIntStringCodec.writeByteArray(buf, this.data);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.data = VarIntStringCodec.readByteArray(buf);
    }

    public byte[] getData() {
        return this.data;
    }

    public ByteArrayPacket() {}

    public ByteArrayPacket(byte[] data) {
        this.data = data;
    }
}
