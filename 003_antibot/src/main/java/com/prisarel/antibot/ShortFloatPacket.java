package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class ShortFloatPacket
implements ProtocolEncoder {
    private final short code;
    private final float weight;

    @Override
    public PacketType2 getCodec() {
        return PacketType2.SHORT_FLOAT;
    }

    @Override
    public void encode(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        byteBuf.writeByte(this.code);
        byteBuf.writeFloat(this.weight);
    }

    @Generated
    public ShortFloatPacket(short s, float f) {
        this.code = s;
        this.weight = f;
    }
}
