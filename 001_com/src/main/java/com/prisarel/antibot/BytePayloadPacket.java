package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BytePayloadPacket implements Packet2 {

    private byte[] payload;

    public BytePayloadPacket(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void read(ByteBuf buffer, int length) {
        payload = ByteBufCodec.readByteArray(buffer);
    }

    public BytePayloadPacket() {}

    @Override
    public void write(ByteBuf buffer, int length) {
        ByteBufCodec.writeByteArray(buffer, payload);
    }
}
