/*
 * Carries one byte array as a packet body, written and read through ByteBufCodec2; the protocol
 * version argument is ignored in both directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteArrayPacket implements Message2 {

    private byte[] payload;

    @Override
    public void writeTo(ByteBuf buf, int protocolVersion) {
        ByteBufCodec2.writeByteArray(buf, payload);
    }

    public ByteArrayPacket(byte[] data) {
        payload = data;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void readFrom(ByteBuf buf, int protocolVersion) {
        payload = ByteBufCodec2.readByteArray(buf);
    }

    /**
     * Leaves payload null until readFrom fills it.
     */
    public ByteArrayPacket() {
    }
}
