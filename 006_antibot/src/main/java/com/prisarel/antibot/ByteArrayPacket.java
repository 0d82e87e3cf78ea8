/*
 * Packet holding a single byte array that read fills and write emits through PacketCodec's array
 * helpers, ignoring the int argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteArrayPacket implements Packet2 {
    private byte[] data;

    @Override
    public void read(ByteBuf byteBuf, int i) {
        this.data = PacketCodec.readByteArray(byteBuf);
    }

    public ByteArrayPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        PacketCodec.writeByteArray(byteBuf, this.data);
    }

    /**
     * Leaves data null until read runs.
     */
    public ByteArrayPacket() {
    }
}
