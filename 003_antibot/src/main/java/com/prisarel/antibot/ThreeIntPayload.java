package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ThreeIntPayload implements ProtocolEncoder {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    @Override
    public void encode(ByteBuf buf, ProtocolVersion version) {
        buf.writeInt(firstValue);
        buf.writeInt(secondValue);
        buf.writeInt(thirdValue);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.THREE_INT_PAYLOAD;
    }
}
