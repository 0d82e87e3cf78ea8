package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;
import lombok.Getter;

@Getter
public class ChallengePacket implements PacketCodec2 {

    private int sequence;
    private int length;
    private byte[] payload;

    @Generated
    public ChallengePacket() {
    }

    @Override
    public void write(ByteBuf buffer, int version) {
        BufferCodec.writeVarInt(buffer, sequence);
        BufferCodec.writeVarInt(buffer, length);
        BufferCodec.writeByteArray(buffer, payload);
    }

    @Generated
    public ChallengePacket(int sequence, int length, byte[] payload) {
        this.sequence = sequence;
        this.length = length;
        this.payload = payload;
    }

    @Override
    public void read(ByteBuf buffer, int version) {
        sequence = BufferCodec.readVarInt(buffer);
        length = BufferCodec.readVarInt(buffer);
        payload = BufferCodec.readByteArray(buffer);
    }
}
