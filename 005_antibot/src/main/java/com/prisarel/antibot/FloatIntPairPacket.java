/*
 * Serializes a fixed payload of one float and two integers, writing the float first and then each
 * integer as a var-int, and reports the FLOAT_INT_PAIR protection mode as its type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FloatIntPairPacket implements PacketCodec {

    private final float weight;
    private final int firstValue;
    private final int secondValue;

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.FLOAT_INT_PAIR;
    }

    @Override
    public void encode(ByteBuf buf, AntiBotSettings settings) {
        buf.writeFloat(weight);
        ByteBufCodec.writeVarInt(buf, firstValue);
        ByteBufCodec.writeVarInt(buf, secondValue);
    }
}
