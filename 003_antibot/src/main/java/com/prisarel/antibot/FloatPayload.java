package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FloatPayload implements ProtocolEncoder {

    private final float scale;
    private final int value;
    private final int size;

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        buf.writeFloat(scale);
        ByteBufCodec.writeVarInt(buf, value);
        ByteBufCodec.writeVarInt(buf, size);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.FLOAT_PAYLOAD;
    }
}
